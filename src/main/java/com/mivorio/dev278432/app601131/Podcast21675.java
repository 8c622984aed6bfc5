/*
 * Activity that lists the episodes of one podcast playlist, plays them through a bound
 * AudioService, downloads them through a bound AudioCacheService, and shows a per-track info
 * dialog. The playlist is either built at once from resource arrays or, when Playlist.isExpandable
 * reports it expandable, loaded, expanded and saved by Podcast21675_PlaylistManager, whose results
 * come back as local broadcasts. onStart binds both services and registers four local receivers,
 * and onStop saves, unbinds and unregisters them, so the service fields and receivers are live
 * only between those calls. The playlist field is shared state: service connections, receivers,
 * menus and the background UpdateCacheTask read or replace it, and the list adapter is refreshed
 * after each change.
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
 * The same instance receives list row taps and long-press menus from PlaylistAdapter, and clicks
 * from the transport and mode buttons, so all three paths share the playlist and service fields
 * below.
 */
public class Podcast21675 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bound playback service, assigned in audioConnection.onServiceConnected and cleared in
     * onDestroy; it stays null until binding completes, so callers test it or go through
     * isPlaybackActive first.
     */
    private AudioService audioService;
    /**
     * When false, showContextMenu leaves out the download and download-and-play entries for remote
     * tracks.
     */
    private static boolean canDownload = true;
    /**
     * Shared helper that isParentReachable asks whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so the broadcasts they hear stay inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * -1 until onCreate resolves it through AppUtils.getAppNameResId; the share paths use it to
     * name the app when a track gives no text.
     */
    int themeId = -1;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult checks for it before retrying the pending sound request.
     */
    private final static int REQUEST_CODE_SET_SYSTEM_SETTINGS = 50;
    /**
     * Storage permission request codes. They equal the sound types 1, 2 and 3 that
     * setSoundWithPermission passes as the request code, which lets onRequestPermissionsResult
     * tell which sound the user wanted.
     */
    private final static int RINGTONE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index held across an asynchronous
     * permission step; -1 in either means nothing is pending, and each dialog dismissal or
     * permission result resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace its text instead of queueing a
     * new toast per tap.
     */
    private Toast toast = null;

    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;

    /**
     * Date formatting used by describeItem: the date is shown with names abbreviated, as in a
     * short month name.
     */
    static final int DATE_FLAGS = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL;

    /**
     * Builds the PendingIntent that starts playback of one track after a download, as used by the
     * download-and-play menu action. PendingIntent identity ignores extras, so two calls with the
     * same requestCode and flags 0 return the first PendingIntent with its original extras.
     * Callers therefore pass a fresh RequestCodes value each time.
     */
    static PendingIntent getPlayPendingIntent(final Context context,
                                              final Playlist playlist,
                                              final int currentTrack,
                                              final String playlistTitle,
                                              final int requestCode) {
        // The play intent carries the track index and player type 2, the value this activity
        // writes to the service on every play, pause, stop and rewind.
        final String action = "com.mivorio.dev278432.app601131.audio.action.PLAY";
        Intent i = new Intent(action, null, context, AudioService.class);
        i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                currentTrack);
        i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE",
                2);
        // The playlist id is added only when a playlist is given; the title only when it is
        // non-empty.
        if (playlist != null) {
            i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_ID",
                    playlist.id);
        }
        i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast21675_PlaylistManager.getActionPrefix());
        if (playlistTitle != null && !playlistTitle.isEmpty()) {
            i.putExtra("com.mivorio.dev278432.app601131.extra.TITLE", playlistTitle);
        }

        // A second PendingIntent wrapping a load request for the saved playlist JSON is carried
        // inside the play intent as an extra; it takes its own fresh request code from
        // RequestCodes.next() so it does not match any earlier load PendingIntent.
        Intent loadIntent = Podcast21675_PlaylistManager.createLoadIntent(context,
                "Podcast21675_playlist.json");
        final int loadIntentRequestCode = RequestCodes.next();
        PendingIntent pendingLoadIntent = PendingIntent.getService(
                context, loadIntentRequestCode, loadIntent, 0);

        i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT",
                pendingLoadIntent);
        // Flags 0 returns an existing PendingIntent when one with this request code already
        // exists, which is why callers supply a new code.
        return PendingIntent.getService(context, requestCode, i, 0);
    }
    /**
     * Builds the share text for one track. With no title the text is just the URI, or empty when
     * that is missing too. Otherwise any non-empty artist, album and date are joined by ", "
     * inside parentheses after the title, then a space and the URI follow. Example: title "Ep 5",
     * artist "Ann", no album, a date and URI u give "Ep 5 (Ann, <formatted date>) u". The result
     * is always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        final String WS = " ";
        final String EMPTY = "";
        String base = EMPTY;
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    base = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of artist, album and date is
                // present, so a bare title becomes "title uri".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", "
                                    + DateUtils.formatDateTime(this, d.getTime(), DATE_FLAGS);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            title += ", "
                                    + DateUtils.formatDateTime(this, d.getTime(), DATE_FLAGS);
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DATE_FLAGS);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += WS;
                }
                title += item.uri;
                base = title;
            }
        }
        return getString(R.string.listening_to, base);
    }
    /**
     * Stores the request first so dialog callbacks, onRequestPermissionsResult and
     * onActivityResult can act on it later. With storage permission already granted it maps type
     * 1, 2 or 3 to the ringtone, notification or alarm type, applies it at once and clears the
     * pending pair; any other type does nothing. Without permission it shows a rationale dialog
     * first when the platform asks for one, otherwise it requests directly, using the type as the
     * request code.
     */
    private void setSoundWithPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        final int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The platform reports a rationale is due when the user has refused this permission
            // before without blocking further prompts.
            if (showRationale) {
                final String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type here, so the request
                                // code again equals 1, 2 or 3.
                                ActivityCompat.requestPermissions(Podcast21675.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Refusing clears the pending pair, so a later settings or
                                // permission result cannot apply this track.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                // Unknown button
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a tap outside counts as refusal and clears the pair too,
                // since onActivityResult would otherwise retry a request the user abandoned.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(prompt, listener, cancelListener);
            } else {
                // No rationale needed: the system prompt appears directly and its answer arrives
                // in onRequestPermissionsResult under code type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already held: each type maps to its RingtoneManager constant, which is
            // also the type setSound and getSoundTypeName expect.
            switch (type) {
                case 1:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAgeMilliSecs
     * unchanged; onCreate uses one day or 0 and onRestart one day. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the playlist on
     * the latter.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.action.LOAD");
        i.setClass(this, Podcast21675_PlaylistManager.class);
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
                "Podcast21675_playlist.json");
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(i);
    }

    /**
     * Final step of a track-info fetch, called from the task listeners and from onPrepareDialog.
     * The task and pending item are cleared at once, and the dialog work is posted through
     * uiHandler so it runs on the main thread whatever thread invoked the callback.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    String shoutcast = "";
                    // StreamMetadata.empty() is compared by identity, so only that shared instance means
                    // "no info".
                    if (info == null || info == StreamMetadata.empty()) {
                        // No stream metadata: the dialog shows the item title alone, plus its
                        // description.
                        trackTitle = item.title;
                    } else {
                        final String NEWLINE = System.getProperty("line.separator");
                        // A non-empty song title goes after a blank line. Example: item "Radio X"
                        // and song "Tune" give "Radio X", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + NEWLINE + NEWLINE
                                    + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // streamStatus 0 reads as offline and any other value as online; four more
                        // lines follow with current and unique listeners, peak, maximum and
                        // bitrate.
                        sb.append(getString(info.streamStatus == 0
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online));
                        sb.append(NEWLINE);
                        sb.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        sb.append(NEWLINE);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        sb.append(NEWLINE);
                        sb.append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        sb.append(NEWLINE);
                        sb.append(getString(R.string.metadata_bitrate,
                                info.bitrate));
                        shoutcast = sb.toString();
                    }
                    trackShoutcast = shoutcast;
                    // Album, artist and year are blanked here, so onPrepareDialog hides those
                    // three sections for fetched info.
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new dialog starts scrolled to the top; only a saved state restores a
                    // different offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reaches onPrepareDialog, which copies these fields into the
                    // dialog view.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // The analytics detail records whether the item's URI differs from
                    // lastBadHtml.
                    String detail = isNewBadHtml(item.uri)
                            ? VALID_HTML_EVENT : INVALID_HTML_EVENT;
                    Analytics.trackEasyEventWithCategory(getActivityTypeForAnalytics(), TRACK_INFO_EVENT, detail);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service (when bound), the in-memory playlist and the shared
     * preferences under REPEAT_MODE, then shows message if one is given. The menu paths pass null,
     * so they change the mode without a toast; the repeat button passes a description of the new
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // commit writes the preference synchronously before the method returns.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev278432.app601131.SoundBoardActivity",
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once with empty text, then reused with new text on each
                // later call.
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
    /**
     * OK and Cancel share the one click listener, which tells them apart by the button constant;
     * back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Track-info dialog state. showTrackInfo fills the strings, onPrepareDialog reads them into
     * the view, and onSaveInstanceState/onCreate carry them across recreation under the TrackInfo*
     * keys; showingTrackInfo drops to false when the dialog is closed or cancelled.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the fetch, saved as "GettingTrackInfo", and cleared when the fetch
     * ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    final static private int TRACK_INFO_DIALOG_ID = 2;
    final static private int GETTING_TRACK_INFO_DIALOG_ID = 3;
    static private final String TRACK_INFO_EVENT = "Show Track Info";
    /**
     * Analytics details chosen by showTrackInfo from isNewBadHtml.
     */
    static private final String VALID_HTML_EVENT = "Valid 7.html";
    static private final String INVALID_HTML_EVENT = "Invalid 7.html";
    /**
     * View inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Compared against item URIs by isNewBadHtml; saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the manager (load, expand, save) instead of fixed
     * resource arrays; onStop saves and onRestart reloads only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreate sets it for expandable playlists and it is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshInProgress;
    /**
     * When true, track 0 is played once both playlist and service are ready; onCreate sets it
     * false and refreshAdapter and onServiceConnected clear it after acting.
     */
    private boolean startPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh item was removed or the menu is not built yet, which is what
     * showRefreshProgress tests.
     */
    private MenuItem refreshMenuItem;
    /**
     * Looked up lazily by setStatusText; playTrack and onStop set it back to null so the next
     * status update looks it up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Last status message, saved and restored so an error text survives recreation.
     */
    private String statusText;
    /**
     * Current playlist. Replaced by the playlist receivers, by onServiceConnected when the service
     * already holds the same tracks, or built directly in onCreate.
     */
    private Playlist playlist;
    private int toolbarColor;
    private CacheSource cacheData;
    /**
     * Bound cache service; null outside the onStart–onStop binding window and before
     * onServiceConnected.
     */
    private AudioCacheService audioCache;
    /**
     * Opens the episode screen for the tapped row after any interstitial ad step.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        Intent i = new Intent(this, Podcast21675_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an episode screen already in the task to the front and
        // closes screens above it, rather than stacking another.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", position);
        // Only the index travels in the intent; the playlist itself is handed over through the
        // manager's static holder.
        Podcast21675_PlaylistManager.setPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new StartActivityRunnable(this, i));
    }
    static private final String PLAY_EVENT = "Play";
    static private final String REFRESH_EVENT = "Refresh";
    /**
     * Builds the event name "podcast_event" from the lower-cased app word and the suffix.
     */
    static private String getEventName() {
        final String app = "Podcast";
        final String eventSuffix = "_event";
        return app.toLowerCase() + eventSuffix;
    }
    /**
     * Starts a fresh expansion: a new playlist with no tracks added here (source MANUAL, repeat
     * OFF, shuffle from getShuffleMode) is stored in the manager, then EXPAND is sent with the
     * four track resource arrays and the file to save to afterwards. The answer is
     * PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING, and both hide the progress shown
     * at the end here.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21675_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same cache key as the playlist onCreate builds directly, so both builds describe the
        // same list.
        expander.cacheKey = "Podcast21675/podcast_playlist_601131_278432_21675";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Names the episode activity as the playlist's owner.
        expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21675_Episode";
        Podcast21675_PlaylistManager.setPlaylist(expander.build());
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21675_track_files);
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21675_track_titles);
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21675_track_descriptions);
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21675_track_types);
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
                "Podcast21675_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file once expansion
        // finishes.
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }
    /**
     * Points the list at the current playlist and cache, scrolls to the row saved by
     * savePlaybackPosition, then handles any pending autoplay. Autoplay needs both playlist and
     * service; while the service is unbound, autoPlayTrack and startPending are left set for
     * onServiceConnected. Example: launched with AutoPlayTrack 3 while the service is stopped, it
     * plays track 3 and resets autoPlayTrack to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            // Executes during startup
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with the row layout; later calls swap the new
            // playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCache, R.layout.podcast_list_row_podcast21675));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // The cache tracker is updated only when the cache is bound; otherwise the adapter
                // keeps whatever it had.
                if (audioCache != null) {
                    adapter.setCacheTracker(audioCache);
                }
            }
        }
        // Scroll to the position we left off
        final String key = "listIndex";
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved.
            int index = prefs.getInt(key, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on another set of
                // tracks. A service already playing this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing started, so an autoplay request is tried once only.
                autoPlayTrack = -1;
            } else {
                // No start was requested, so the method ends before touching startPending, which
                // is already false.
                if (!startPending) {
                    return;
                }
                boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            }
            startPending = false;
        }
    }

    /**
     * The local starts as SEQUENTIAL, so every call returns SEQUENTIAL; the playlist builders and
     * receivers copy the result into new playlists and the shuffle button compares against it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Runs from onPause and before a manual refresh. It stores the first fully visible row under
     * listIndex, which refreshAdapter scrolls back to, plus the playlist's player state name and
     * current index. When no row is fully visible, as with one row taller than the screen, row 0
     * is stored.
     */
    private void savePlaybackPosition() {
        // save the index of the currently first visible item in the list
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final String key = "listIndex";
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(key, pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the track index, which onContextItemSelected decodes: 11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
     * share. No playlist or an invalid index yields an empty menu, and with no cache bound only
     * share can appear.
     */
    @Override
    public final void showContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCache != null) {
            // Only show download menu items for remote items
            if (item != null && item.isDownloadable() && !item.isLocalFile()
                    && !audioCache.isCached(item.uri)) {
                if (canDownload) {
                    if (audioCache != null
                            && canStartDownloadAction(item)) {
                        // none, don't have a streaming option
                        if (audioCache.getStatus(item.uri)
                                != CacheItem.CacheState.STREAMING) {
                            menu.add(11, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, index, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only while a download is actually in progress, not while it is
                // queued.
                if (isDownloadingAction(item)) {
                    menu.add(13, index, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                if (audioCache != null
                        && canStartPlayOnlyAction(item)) {
                    menu.add(14, index, 0,
                            R.string.audio_context_menu_stream);
                }

                // A row is current only when the service holds this same playlist and the row is
                // its current index.
                boolean thisIsCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (thisIsCurrent && audioService.isPlaying()) {
                    menu.add(16, index, 0,
                            R.string.audio_context_menu_pause);
                }
                // Stop is offered while playing or paused, and rewind only once playback has moved
                // past position 0.
                if (thisIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, index, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null
                            && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For a track that is not current, rewind appears only if the cache holds a
                    // saved position greater than 0.
                    if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else { // local or cached item
                boolean thisIsCurrent = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                // Local or cached tracks are judged from the playlist's stored player state rather
                // than by asking the service.
                AudioService.PlayerState playerState = playlist.playerState;
                // Play is offered unless this row is current and already playing.
                if (!thisIsCurrent || playerState != AudioService.PlayerState.Playing) {
                    menu.add(15, index, 0,
                            R.string.audio_context_menu_play);
                }
                if (thisIsCurrent) {
                    // Pause is offered while playing or still preparing.
                    if (playerState == AudioService.PlayerState.Playing
                            || playerState == AudioService.PlayerState.Preparing) {
                        menu.add(16, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(17, index, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null
                            && audioService.getCurrentPosition() > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCache.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for tracks whose file is in the cache.
                if (item != null && audioCache.isCached(item.uri)) {
                    menu.add(19, index, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * True unless the item is null or its cache status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; with no cache bound any non-null item passes.
     */
    private boolean canStartDownloadAction(AudioItem item) {
        boolean result = true;
        if (item == null) {
            result = false;
        } else if (audioCache != null) {
            CacheItem.CacheState cs = audioCache.getStatus(item.uri);
            if (cs == CacheItem.CacheState.QUEUED
                    || cs == CacheItem.CacheState.DOWNLOADING
                    || cs == CacheItem.CacheState.DOWNLOADED
                    || cs == CacheItem.CacheState.PLAYING) {
                result = false;
            }
        }
        return result;
    }
    /**
     * True only while the cache reports DOWNLOADING for the item; QUEUED does not count.
     */
    private boolean isDownloadingAction(AudioItem item) {
        if (item == null) {
            return false;
        }
        boolean result = false;
        if (audioCache != null) {
            CacheItem.CacheState cs = audioCache.getStatus(item.uri);
            if (cs == CacheItem.CacheState.DOWNLOADING) {
                result = true;
            }
        }
        return result;
    }
    /**
     * Like canStartDownloadAction but blocks STREAMING instead of QUEUED, so a queued track can
     * still be streamed.
     */
    private boolean canStartPlayOnlyAction(AudioItem item) {
        boolean result = true;
        if (item == null) {
            result = false;
        } else if (audioCache != null) {
            CacheItem.CacheState cs = audioCache.getStatus(item.uri);
            if (cs == CacheItem.CacheState.STREAMING
                    || cs == CacheItem.CacheState.DOWNLOADING
                    || cs == CacheItem.CacheState.DOWNLOADED
                    || cs == CacheItem.CacheState.PLAYING) {
                result = false;
            }
        }
        return result;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Podcast21675_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Category passed to the analytics calls that go through this method.
        return "Podcast";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // onCreate dereferences the recycler view from this layout straight after the superclass
        // sets it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives AudioService broadcasts. Everything is dropped unless isPlaybackActive, so a
     * service playing another playlist does not move this screen's seek bar or status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent bcastIntent) {
            final String action = bcastIntent.getAction();
            if ( ! isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
                bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
                bcastIntent.getIntExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE",
                        0);
                // recyclerView is assigned in onCreate, before onStart registers this receiver, so
                // it is set whenever a broadcast arrives.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position feeds both the seek bar and the formatted time label.
                    int seekPosition = bcastIntent.getIntExtra(
                            "com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
                String errorMessage = bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Service errors are shown in the track-title line via setStatusText, which also
                // keeps the text for recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    /**
     * Handles the transport and mode buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist first so the track index in the intent refers
                // to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                String action = audioService.getPlayAction();
                Intent i = new Intent(action, null, this,
                        audioService.getClass());
                // Track 0 is sent when there is no playlist.
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                        track);
                i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE",
                        2);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(
                        getActivityTypeForAnalytics(),
                        PLAY_EVENT,
                        "Podcast21675");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent i = new Intent(action, null, this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent i = new Intent(action, null, this,
                        audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service owns this playlist the command goes to it; otherwise only the local
            // cursor moves and the rows are redrawn, without starting playback.
            if (isPlaybackActive()) {
                String action = audioService.getPreviousAction();
                Intent i = new Intent(action, null, this,
                        audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                String action = audioService.getNextAction();
                Intent i = new Intent(action, null, this,
                        audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    // MANUAL is the advance mode for a user-requested next.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String action;
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                action = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                action = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or repeat
            // mode as OFF, and shows the new mode in a toast.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    /**
     * Decodes the entries built by showContextMenu: the group id picks the action and the item id
     * is the track index. Item id -1 and unknown groups go to the superclass. Group 6 opens the
     * track-info flow by recording the item and showing the progress dialog, whose onPrepareDialog
     * starts the fetch. Download-and-play, stream and play set played, which sends one play event
     * at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        // Set when a play action was started, for analytics
        boolean played = false;
        switch (groupId) {
            case 1:
                // Sound groups 1–3 first check that system settings may be written, then storage
                // permission; each path stores the pending type and track for the asynchronous
                // answers.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // An empty description falls back to "listening to" plus the app name.
                            String desc = describeItem(selected);
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code per download-and-play gives each one its own
                        // PendingIntent, as getPlayPendingIntent requires.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = getPlayPendingIntent(this, playlist, index,
                                selected.title, requestCode);
                        if (playIntent != null) {
                            if (audioCache != null) {
                                // With the cache bound the call is direct; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // autoplay extras.
                                audioCache.download(selected.uri, false, true, playIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
                                        selected.uri);
                                i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                startService(i);
                            }
                            played = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCache != null) {
                            // Plain download: the same two paths as above, without autoplay.
                            audioCache.download(selected.uri, false);
                        } else {
                            Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    selected.uri);
                            i.putExtra("com.mivorio.dev278432.app601131.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCache != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCache.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            // Stream and play both go through playTrack; the cache decides how the track is
            // fetched.
            case 15:
                playTrack(index);
                played = true;
                break;
            case 16:
                // Pause and stop act only when the row is the service's current track in this
                // playlist, so a menu opened before the track changed does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 18:
                // Rewind on the current track seeks the service to 0 and clears saved progress; on
                // any other track it clears saved progress only. Example: track 2 saved at 90 s
                // and not current → progress 0, so playTrack later sends SEEK_TO 0. The rows are
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getItemUri(index), 0);
                        }
                        rewound = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getItemUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (audioCache != null) {
                            // Delete goes direct when the cache is bound, otherwise as a DELETE
                            // intent; the DELETED broadcast then shows a toast.
                            audioCache.deleteCache(selected.uri);
                        } else {
                            Intent i = new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev278432.app601131.extra.FROM_URI",
                                    selected.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (played) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory(getActivityTypeForAnalytics(),
                    PLAY_EVENT,
                    "Podcast21675");
        }
        return true;
    }
    /**
     * True when the service is bound and holds a playlist with the same tracks as this one.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Makes index current and, when the adapter and service exist, asks the service to play it
     * from the cached resume point. Requires recyclerView to be set, since its adapter is cast to
     * PlaylistAdapter. The index is stored on the playlist even when nothing plays, so a later
     * play button press uses it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            String action = audioService.getPlayAction();
            Intent i = new Intent(action, null, this,
                    audioService.getClass());
            i.putExtra("com.mivorio.dev278432.app601131.extra.TRACK_INDEX",
                    index);
            if (audioCache != null) {
                int savedPosition = audioCache.getProgress(item.uri);
                // Only a non-negative saved position is sent as SEEK_TO; otherwise the service
                // chooses where to start.
                if (savedPosition >= 0) {
                    i.putExtra("com.mivorio.dev278432.app601131.extra.SEEK_TO",
                            savedPosition);
                }
            }
            startService(i);
            trackTitleView = null;
            // If the service is not bound yet, playTrack binds with the same intent and marks it
            // starting, so onStart does not bind a second time.
            if ( ! audioServiceBound) {
                audioServiceStarting = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Validates and hands one track to SetRingtoneService as a ringtone, notification or alarm
     * sound. It refuses without mounted external storage, for live streams, and for ringtones on a
     * device with no phone radio, showing a toast each time. type must be one of the three
     * RingtoneManager constants, since getSoundTypeName throws for anything else.
     */
    private void setSound(int track, int type) {
        boolean canRead = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (!canRead) {
            final String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // A missing TelephonyManager counts as able to assign; PHONE_TYPE_NONE blocks only
                // the ringtone type, so notification and alarm sounds still proceed.
                boolean canAssign = tm == null
                        || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                if (!canAssign && type == RingtoneManager.TYPE_RINGTONE) {
                    final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist's asset folder and the sound type go to the service,
                // which reports back through the SetRingtoneService broadcasts.
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                i.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER",
                        playlist.assetFolder);
                i.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
    }
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
        return getString(resId);
    }
    /**
     * After the write-settings screen, the pending sound request is retried through
     * setSoundWithPermission when permission is now held and both pending values are set; without
     * permission the pending pair is cleared. Every result also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = REQUEST_CODE_SET_SYSTEM_SETTINGS;
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS) {
            // Check to see if we can perform the setting
            boolean canWrite = canWriteSettings();
            if (!canWrite) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            } else {
                if (pendingPermissionType != -1
                        && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Stores the pending request, then explains why system settings access is needed. OK opens the
     * system screen for this package, and the answer arrives in onActivityResult under
     * REQUEST_CODE_SET_SYSTEM_SETTINGS; cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(int soundType, int trackNum) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackNum;
        // Changing the ringtone needs the user's permission to modify system settings
        final String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI makes the settings screen show this app's entry
                        // directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                        startActivityForResult(intent, REQUEST_CODE_SET_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        } ;
        showConfirmDialog(prompt, listener, cancelListener);
    }

    /**
     * audioServiceBound is set by onServiceConnected; audioServiceStarting is set when a bind is
     * requested. Together they stop onStart and playTrack from binding twice, and onStop resets
     * both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, read here to get the object
            // itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                // A service with no tracks simply adopts this playlist.
                if (svcList == null || svcList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    // When the service already holds the same tracks, this screen adopts the
                    // service's instance, so both share one current index and player state, and
                    // the adapter is pointed at it. A different non-empty list is left alone.
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svcList);
                        }
                    }
                }

                // Reconciles cache states with the now-known service state.
                startUpdateCacheTask();

                // A pending autoPlayTrack takes precedence over startPending, and both are cleared
                // once handled.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;   // Already handled it
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track shows now that service state is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Receives AudioCacheService broadcasts while the activity is started and redraws rows whose
     * cache state changed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent bcastIntent) {
            final String action = bcastIntent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
                return;
            }
            // The deletion toast appears only when the deleted URI belongs to this playlist.
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast21675.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                if (filename != null) {
                    // The two cache files are the ones loaded and selected by cacheConnection and
                    // onStart; after either loads, states are reconciled and rows redrawn.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast21675_cache.dat")) {
                        startUpdateCacheTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                String message = bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as a long toast.
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast21675.this, message,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent bcastIntent) {
            final String action = bcastIntent.getAction();
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }
    /**
     * Gives a newly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a different object, the new list must have the same tracks or nothing changes.
     * The current index is carried over, checked against the service's current item, and searched
     * for by item and then by URI when it no longer matches. Example: service list at index 4
     * playing item X, and X found at 7 in the new list → new list set to 7. The service state is
     * then copied in and the list installed.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When both references are the same object there is nothing to carry over; only
                // the player state is refreshed.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // An index from servicePlaylist is reused in newPlaylist. That holds only
                    // because the track lists were just checked to be the same.
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || ! AudioItem.areSameTrack(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            current = newPlaylist.indexOf(currItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // A result of -1, or any index out of range, leaves the new list's current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives Podcast21675_PlaylistManager broadcasts and installs the resulting playlist, or
     * starts an expansion when no saved list could be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent bcastIntent) {
            final String action = bcastIntent.getAction();
            if ("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; a service with no list counts as holding it.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Each loaded list gets repeat OFF and the current shuffle mode, overriding
                // whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Podcast21675_PlaylistManager.getPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved straight back through savePlaylist.
                    savePlaylist();
                    // When the service held the old list, the new one is installed even if
                    // updateServicePlaylist returned early because the track lists differ.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable on disk, so the playlist is rebuilt through expandPlaylist.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except the manager already saved the result, and
                // refresh progress is hidden afterwards.
                boolean serviceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist mgrPlaylist = Podcast21675_PlaylistManager.getPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            if ("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }
            if ("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName = bcastIntent.getStringExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure hides the refresh progress; loading and
                            // saving failures leave it as it is.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the current time text
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from false, the first run hides the time label, the next shows it, and
                // so on.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Updates the seek bar with the playback position every second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service is playing; once playback
            // stops it stays idle until posted again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is still written to the seek bar, while the label shows
                    // "0:00" instead of a formatted -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast21675.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int displayRotation = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track to start once playlist and service are ready; -1 means none. onCreate reads it from
     * the "AutoPlayTrack" extra only on a fresh launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Same pattern as the audio service flags: set on bind request and connection, reset in
     * onStop.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * Gates the sound context-menu groups 1–3; with false the group does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * canShare gates the share context entry; showShareAction keeps the share item in the toolbar.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Connection to the cache service. On connect it merges the shared cache file, makes this
     * podcast's file current, hands the cache to the adapter and reconciles states; on disconnect
     * the adapter drops the tracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The shared "audio_cache.dat" is merged in first, then "Podcast21675_cache.dat" is
            // made the current file.
            audioCache.loadAndMerge("audio_cache.dat");
            audioCache.setCurrent("Podcast21675_cache.dat");

            // When the service already plays this playlist it is told to keep autoplaying.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheTracker(audioCache);
            }

            startUpdateCacheTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheData = null;
            // Clearing the tracker keeps the adapter from reading a disconnected cache.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheTracker(null);
            }
        }
    };
    private UpdateCacheTask updateCacheTask;
    /**
     * Each call replaces the field with a new task, so onStop cancels only the most recent one.
     */
    private void startUpdateCacheTask() {
        updateCacheTask = new UpdateCacheTask();
        if (updateCacheTask != null) {
            updateCacheTask.execute();
        }
    }
    /**
     * Reads audioCache once into a local, because the task runs on a background thread while
     * onStop may null the field; the same reference is used for the check and the call. A null or
     * empty path counts as not on disk.
     */
    private boolean isCachedFileOnDisk(String filePath) {
        final AudioCacheService cache = audioCache;
        return cache != null && filePath != null && filePath.length() > 0
                && new File(cache.getCachedFilePath(filePath)).exists();
    }
    /**
     * Background reconciliation of cache entries with files on disk and with the service's
     * playback state. doInBackground returns true when any entry changed, and onPostExecute
     * redraws the rows on the main thread only then and only if not cancelled. Each loop checks
     * isCancelled, so onStop's cancel stops it between items.
     */
    final class UpdateCacheTask
            extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object [] params) {
            final AudioCacheService audioCache = Podcast21675.this.audioCache;
            boolean result = false;
            if (playlist != null && audioCache != null) {
                // When the flag named wifi is false, foundFile is false for every item below, so
                // every downloaded entry is unpinned and every DOWNLOADED-state entry reset to
                // NONE.
                boolean wifi = NetworkState.isStorageAvailable();
                boolean online = NetworkState.canDownload();
                if (audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service does not hold this playlist, comparisons use
                    // AudioItem.empty() as the current item.
                    AudioItem currItem = serviceHasPlaylist
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int m = playlist.size();
                    for (int i = 0;
                         i < m && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        final boolean thisIsCurrent = item.isSameTrack(currItem);
                        if (audioCache.contains(url)) {
                            CacheItem ci = audioCache.getItem(url);
                            // An entry marked downloaded whose file is gone is unpinned.
                            if (ci.downloaded) {
                                boolean foundFile = wifi && isCachedFileOnDisk(ci.fileName);
                                if (!foundFile) {
                                    audioCache.setPinned(url, false);
                                    result = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean foundFile = wifi && isCachedFileOnDisk(ci.fileName);
                                if (foundFile) {
                                    audioCache.setPinned(url, true);
                                } else {
                                    audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cs = ci.state;
                            // Queued entries are started again when downloading is possible,
                            // skipping live streams and items not marked downloadable.
                            if (online && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCache.download(item.uri, false);
                                }
                            } else if (cs == CacheItem.CacheState.PLAYING
                                    || cs == CacheItem.CacheState.STREAMING) {
                                // Not supposed to be playing or streaming when we are not playing the playlist
                                if (!serviceHasPlaylist || !thisIsCurrent) {
                                    audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped service leaves its state
                        // untouched.
                        if (serviceHasPlaylist && thisIsCurrent) {
                            CacheItem.CacheState cs = null;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cs = CacheItem.CacheState.STREAMING;
                                } else {
                                    cs = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                cs = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            audioCache.setStatus(url, cs);
                            result = true;
                        }
                    }
                } else {
                    // Without a service only the on-disk checks run; playback states are left as
                    // they are.
                    int m = playlist.size();
                    for (int i = 0; i < m && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.uri;
                        if (audioCache.contains(url)) {
                            CacheItem ci = audioCache
                                    .getItem(url);
                            if (ci.downloaded) {
                                boolean foundFile = wifi && isCachedFileOnDisk(ci.fileName);
                                if (!foundFile) {
                                    audioCache.setPinned(url, false);
                                    result = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean foundFile = wifi && isCachedFileOnDisk(ci.fileName);
                                if (foundFile) {
                                    audioCache.setPinned(url, true);
                                } else {
                                    audioCache.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean requireUpdate = false;
            if (result != null) {
                requireUpdate = result.booleanValue();
            }
            if ( ! isCancelled() && requireUpdate) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    /**
     * Sets up the list, restores saved dialog and status state, then obtains a playlist one of
     * three ways: a manager load for expandable lists, a direct build from resource arrays
     * otherwise, or nothing when the manager is already busy and its broadcast will deliver one.
     * The recycler view must exist before refreshAdapter runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21675_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, which lets RecyclerView skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was under way, which counts as showing
            // track info for the load age chosen below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // The intent extras are read only on a fresh launch, so recreation after rotation does not
        // replay the autoplay.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        startPending = false;
        // When the manager is idle, this activity starts the work itself.
        if ( ! Podcast21675_PlaylistManager.isLoadingOrExpanding(this)) {
            final int typesId = R.array.Podcast21675_track_types;
            final int filesId = R.array.Podcast21675_track_files;
            playlistExpandable = Playlist.isExpandable(this, typesId, filesId);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load it
                long maxAgeMilliSecs = !showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Fixed playlists are built synchronously from the four resource arrays with the
                // same settings expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Podcast21675/podcast_playlist_601131_278432_21675";
                expander = expander.addTracks(this,
                        R.array.Podcast21675_track_files,
                        R.array.Podcast21675_track_titles,
                        R.array.Podcast21675_track_descriptions,
                        R.array.Podcast21675_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev278432.app601131.Podcast21675_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, flags are recomputed only on a fresh launch, since saved
            // state already restored them, and progress shows while an expansion is running.
            if (savedInstanceState == null) {
                int arrayId = R.array.Podcast21675_track_types;
                playlistExpandable = Playlist.isExpandable(this,
                        arrayId,
                        R.array.Podcast21675_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast21675_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill; both its OK and cancel clear showingTrackInfo. The progress
     * dialog's cancel stops a running fetch and removes itself; any other id goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled and the dialog removed; with no task
                        // the cancel leaves the fields untouched.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    /**
     * Inflates the options menu, pins share to the toolbar when showShareAction is set, and keeps
     * refresh only for lists that need it. A refresh started before this menu existed is shown now
     * through refreshInProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            // Storing the item lets showRefreshProgress and hideRefreshProgress expand or collapse
            // its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu,
                true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch so its callbacks do not touch a finished activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }
    /**
     * Handles the options menu. Items that build an intent start it and report handled; items that
     * leave result false go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final String EMPTY = "";
        boolean result = true;
        Intent i = null;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track only when the service holds
            // this playlist and a track is current; otherwise a toast says there is none. The same
            // test sets this item's visibility in onPrepareOptionsMenu.
            case R.id.goto_current_track: {
                boolean ok = false;
                if (playlist != null && audioService != null) {
                    boolean sameTracks = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (sameTracks && currentIndex != -1) {
                        ok = true;
                        i = new Intent(this, Podcast21675_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX",
                                currentIndex);
                        Podcast21675_PlaylistManager.setPlaylist(playlist);
                    }
                }
                if (!ok) {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            }
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh: {
                // The scroll position is saved first so it survives the list being replaced by the
                // expansion; two analytics events are sent, one per category path.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEventWithCategory(getActivityTypeForAnalytics(),
                        REFRESH_EVENT,
                        "Podcast21675");
                Analytics.trackEasyEventWithCategory("Podcast", REFRESH_EVENT, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                // Both shuffle items leave result false, so the superclass handles them.
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            // Repeat items change the mode without a toast; with no playlist they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            // Share text comes from the service's now-playing text plus the current item's URI
            // while the service has a track; otherwise from describeItem of the playlist's current
            // item; and failing both, "listening to" plus the app name.
            case R.id.share: {
                String desc = EMPTY;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if (title != null && title.length() > 0
                            && ! title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        final String site = audioItem.uri;
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += site;
                    }
                } else {
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        desc = describeItem(audioItem);
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                break;
            }
            default:
                result = false;
                break;
        }
        if (i != null) {
            startActivity(i);
            result = true;
        }
        if ( ! result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();

        retainingConfig = false;
    }
    /**
     * Fills the managed dialogs each time they are shown. The info dialog gets five sections
     * (title, artist, album, year, stream stats, description); each optional section's heading,
     * divider and text are hidden together when its value is empty. The progress dialog starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = "";
                            // An empty title shows the track_has_no_title text instead.
                            if (trackTitle != null && trackTitle.length() > 0) {
                                title = trackTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                        boolean hasArtist = false;
                        if (trackArtist != null && trackArtist.length() > 0) {
                            hasArtist = true;
                        }
                        if (hasArtist) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                        boolean hasAlbum = false;
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            hasAlbum = true;
                        }
                        if (hasAlbum) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                        boolean hasDate = false;
                        if (trackYear != null && trackYear.length() > 0) {
                            hasDate = true;
                        }
                        if (hasDate) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                        boolean hasShoutcast = false;
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            hasShoutcast = true;
                        }
                        if (hasShoutcast) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                        boolean hasDescription = false;
                        if (trackDescription != null && trackDescription.length() > 0) {
                            hasDescription = true;
                        }
                        if (hasDescription) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description's layout,
                                // when the saved offset can be reached.
                                final ScrollView scrollView = (ScrollView)
                                        this.trackInfoView.findViewById(R.id.scrollview);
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
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    // Live streams are queried by ShoutcastInfoTask only when the URI differs from
                    // lastBadHtml; otherwise the dialog opens at once with empty metadata, showing
                    // title and description only.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamMetadata info) {
                                    // A null answer goes through onError with no message, so the
                                    // progress dialog closes without a toast.
                                    if (info == null) { onError(item, null); return; }
                                    onEnd(item, info);
                                }

                                public void onStart() {

                                }

                                public void onEnd(AudioItem item, StreamMetadata info) {
                                    showTrackInfo(item, info);
                                }

                                public void onCancel(final AudioItem item) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }

                                public void onError(final AudioItem item, final String message) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                                if (message != null
                                                        && message.length() > 0) {
                                                    Toast.makeText(Podcast21675.this, message,
                                                            Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            ShoutcastInfoTask fetcher = new ShoutcastInfoTask(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final MetadataCallback listener = new MetadataCallback() {
                            @Override
                            public void onMetadata(TrackMetadata info) {
                                // For files, any non-null metadata leads to showTrackInfo with
                                // empty stream metadata, so only the item's title and description
                                // appear.
                                if (info == null) { onError(item, null); return; }
                                onEnd(item, StreamMetadata.empty());
                            }

                            public void onStart() {

                            }

                            public void onEnd(AudioItem item, StreamMetadata info) {
                                showTrackInfo(item, info);
                            }

                            public void onCancel(final AudioItem item) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }

                            public void onError(final AudioItem item, final String message) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            if (message != null && message.length() > 0) {
                                                Toast.makeText(Podcast21675.this,
                                                        message,
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the playlist's asset folder when one is set.
                        // Example: folder "f" and URI "t.mp3" open "f/t.mp3"; with no folder,
                        // "t.mp3" is opened as is.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filePath = item.uri;
                                String folder = (playlist != null) ? playlist.assetFolder : null;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(filePath);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other non-live items are fetched from their URI.
                            UrlTrackInfoTask streamInfoTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the progress dialog is closed straight away and an
                    // error event is logged.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        });
                    }
                    Analytics.trackEasyEventWithCategory(getActivityTypeForAnalytics(), TRACK_INFO_EVENT, "Error (AudioItem null)");
                }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track shows only when the service holds this playlist and a track is
        // current, matching the check in onOptionsItemSelected.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean flag = false;
            if (playlist != null && audioService != null) {
                boolean sameTracks = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (sameTracks && currentIndex != -1) {
                    flag = true;
                }
            }
            item.setVisible(flag);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1–3 are the sound types setSoundWithPermission used as request codes; a grant applies
     * the matching sound to the pending track. The pending pair is cleared afterwards in every
     * case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }
    /**
     * For feed-backed playlists only: re-expand if the last stored status was EXPANDED, or reload
     * with a one-day max age if it was SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshOnRestart();
            PlaylistStatus status = Podcast21675_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves dialog, status and refresh state under the keys onCreate reads. The scroll offset is
     * read from the live dialog view only while the info dialog is showing; otherwise no offset is
     * saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Retrieve current scroll pos
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
     }
    /**
     * Reads the default play mode, binds the audio service and starts and binds the cache service
     * unless already bound or pending, and registers the four local receivers. Each step is
     * guarded, so a repeated onStart without onStop does nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if ( ! (audioServiceBound || audioServiceStarting)) {
            audioServiceStarting = true;
            final String action = "com.mivorio.dev278432.app601131.audio.action.START";
            // Binding with BIND_AUTO_CREATE creates the service when it is not running; the START
            // action and player type 2 travel with the bind intent.
            Intent i = new Intent(action, null, this, AudioService.class);
            i.putExtra("com.mivorio.dev278432.app601131.extra.PLAYER_TYPE",
                    2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        if ( ! (audioCacheBound || audioCacheStarted)) {
            audioCacheStarted = true;
            final String action = "com.mivorio.dev278432.app601131.AudioCache.action.START";
            Intent i = new Intent(action, null,
                    getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are reloaded just as cacheConnection does on first
            // connect.
            if (audioCacheBound && audioCache != null) {
                audioCache.loadAndMerge("audio_cache.dat");
                audioCache.setCurrent("Podcast21675_cache.dat");
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver,
                        filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev278432.app601131.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, asks the cache to save, unregisters the receivers and
     * drops cached views. The adapter's tracker is cleared before audioCache is nulled.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Podcast21675_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (updateCacheTask != null) {
            updateCacheTask.cancel(true);
            updateCacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheTracker(null);
        }
        // The save request receives audioCache as it stands, which is null when the cache was
        // never bound.
        AudioCacheService.requestSave(this, audioCache);
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCache = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        // Views found lazily are dropped, so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Any refresh animation is collapsed; a refresh that is still running has to be shown
        // again by a later broadcast or menu build.
        hideRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch colour, so the last colour is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the message for recreation and shows it in the track-title view, looking the view up
     * when it is not cached.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }
    /**
     * Looks up the current-time label on first use, then sets its text.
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
     * True for a non-null string that differs from lastBadHtml; a null lastBadHtml makes every
     * non-null string count as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }
    /**
     * The SAVE intent carries only the filename; the playlist itself is handed to the manager
     * through its static setter just before the request goes out.
     */
    private void savePlaylist() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev278432.app601131.Podcast21675.PlaylistManager.action.SAVE");
        i.setClass(this, Podcast21675_PlaylistManager.class);
        i.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME",
                "Podcast21675_playlist.json");
        Podcast21675_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }
    /**
     * Expands the refresh item's action view when the item exists; otherwise it records
     * refreshInProgress so onCreateOptionsMenu can show it later. Example: called from
     * expandPlaylist before the menu is built → refreshInProgress becomes true; once the menu
     * exists it is replayed and the flag returns to false.
     */
    private void showRefreshProgress() {
        boolean needToStart = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
        } else {
            needToStart = true;
        }
        refreshInProgress = needToStart;
    }
    /**
     * Collapses the refresh action view when it exists and drops any deferred start.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
}
