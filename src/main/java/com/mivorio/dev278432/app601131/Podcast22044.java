/*
 * Shows a podcast episode list and drives playback and downloads through two bound services:
 * AudioService plays tracks and AudioCacheService keeps downloaded files and per-track progress.
 * The playlist is built directly from resource arrays in onCreate, or, when those arrays are
 * expandable, requested from Podcast22044_PlaylistManager, which answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the service fields are only
 * usable between those two calls. The connection callbacks, playlist broadcasts and CacheSyncTask
 * all reconcile the activity's playlist field with the playlist the audio service holds and with
 * the cache records. Context menu entries, player buttons and options items become service
 * intents, permission-gated ringtone saves, or a track-info dialog filled by background metadata
 * tasks.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev278432.app601131.AudioService.PlayerState;
import com.mivorio.dev278432.app601131.CacheItem.CacheState;
import com.mivorio.dev278432.app601131.Playlist.AdvanceMode;
import com.mivorio.dev278432.app601131.Playlist.PlaylistSource;
import com.mivorio.dev278432.app601131.Playlist.RepeatMode;
import com.mivorio.dev278432.app601131.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so onClick, onItemClick and showContextMenu are entered from views that
 * the layout and PlaylistAdapter create.
 */
public class Podcast22044 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed-dialog id for the finished track-info dialog; onPrepareDialog fills its sections
	 * from the trackInfo fields each time showDialog is called with it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed-dialog id for the indeterminate progress dialog; showing it is what starts a
	 * metadata lookup, because onPrepareDialog launches the task for pendingTrackInfoItem.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context-menu group ids: the group id selects the action and the item id carries the playlist
	 * index. onContextItemSelected switches on them together with the save, share and info groups,
	 * so all these values must stay distinct or that switch stops compiling.
	 */
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_STOP_DOWNLOADING = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

    /**
     * Cache file that the cache service loads and merges first; the LOADED broadcast is acted on
     * only for this name or CACHE_FILENAME.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Playlist file name given to the manager for LOAD, SAVE and EXPAND, and to createLoadIntent
     * for the play PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast22044_playlist.json";
    /**
     * Cache file made current in the cache service after the merge of AUDIO_CACHE_FILENAME.
     */
    private static final String CACHE_FILENAME = "Podcast22044_cache.dat";
	/**
	 * Keys in the activity's private preferences written by savePlaybackState: the player state
	 * enum name and the current track index.
	 */
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Cache key given to every PlaylistExpander built here, both in expandPlaylist and in the
     * direct build in onCreate.
     */
    private static final String FOLDER_PLAYLIST = "Podcast22044/podcast_playlist_601131_278432_22044";

    /**
     * Appended to the package prefix to form the expander's ownerClassName.
     */
    private static final String RELATIVE_DETAIL_ACTIVITY_NAME = "Podcast22044_Episode";

    /**
     * Context-menu group for sharing a row's title and uri.
     */
    private static final int SHARE_GROUP_PLAYING_THIS = 4;
    
    /**
     * These three group ids double as runtime-permission request codes, so
     * onRequestPermissionsResult maps a result back to the sound type by the same values.
     */
    private static final int SAVE_TO_RINGTONE_GROUP = 1;
    private static final int SAVE_TO_NOTIFICATION_GROUP = 2;
    private static final int SAVE_TO_ALARM_GROUP = 3;
    /**
     * Group id handled in onContextItemSelected to start a track-info lookup.
     */
    private static final int MENU_GROUP_GET_INFO = 6;

	// Player type passed to the audio service by this activity
	private static final int PLAYER_TYPE = 2;

	/**
	 * Intent extra keys shared with AudioService and AudioCacheService; the string values must
	 * match what those services read.
	 */
	private static final String EXTRA_TRACK_INDEX =
			"com.mivorio.dev278432.app601131.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE =
			"com.mivorio.dev278432.app601131.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev278432.app601131.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT =
			"com.mivorio.dev278432.app601131.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI =
			"com.mivorio.dev278432.app601131.extra.FROM_URI";
	private static final String EXTRA_ERROR_MESSAGE =
			"com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE";
	private static final String EXTRA_AUTOPLAY = 
			"com.mivorio.dev278432.app601131.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = 
			"com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TITLE = 
			"com.mivorio.dev278432.app601131.extra.TITLE";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
			"com.mivorio.dev278432.app601131.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_SEEK_TO = 
			"com.mivorio.dev278432.app601131.extra.SEEK_TO";

    /**
     * Preferences file and key under which setRepeatMode stores the repeat mode's enum name.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev278432.app601131.SoundBoardActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Instance-state keys for the track-info dialog, the refresh spinner, the status line and
     * expandability, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO_STATE_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_STATE_KEY = "ShowingTrackInfo";
    /**
     * Key for lastBadHtml; the stored string is whatever isNewHtml last compared against.
     */
    private static final String LAST_BAD_HTML_STATE_KEY = "LastBad7Html";
    
    private static final String TRACK_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_KEY = "StatusText";
    private static final String IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

	/**
	 * Gates the download entries in showContextMenu; while true, uncached downloadable items get
	 * download options.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Used by isParentReachable with the "material" argument.
	 */
	private static ParentChecker navigationHelper = new ParentChecker();
	
	/**
	 * Builds a PendingIntent that sends PLAY to AudioService with the track index, this screen's
	 * player type, the playlist id when a playlist is given, the manager's action prefix and, if
	 * non-empty, a title. It also embeds a second PendingIntent for the manager's load intent
	 * under its own request code. With flags 0, getService returns an existing PendingIntent whose
	 * request code and intent match and keeps its old extras, so callers pass a fresh requestCode
	 * per request, as onContextItemSelected does with RequestCodes.next().
	 */
	static PendingIntent createPlayIntent(final Context context,
			final Playlist playlist, final int trackIndex, final String title,
			int requestCode) {
		final Intent intent =
				new Intent("com.mivorio.dev278432.app601131.audio.action.PLAY", null, context,
						AudioService.class);
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
		
		if (playlist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}
		
		intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
				Podcast22044_PlaylistManager.getActionPrefix());
		
		if (title != null && !title.isEmpty()) {
			intent.putExtra(EXTRA_TITLE, title);
		}
		
		// The nested load intent names PLAYLIST_FILENAME, the same file loadPlaylist and
		// savePlaylist use.
		final Intent loadIntent = Podcast22044_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
				PendingIntent.getService(context,
						RequestCodes.next(), loadIntent, 0));

		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	/**
	 * Local broadcast manager; receivers registered on it only receive broadcasts sent inside this
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * True while the track-info dialog is up; cleared by its OK button or cancel, saved across
	 * recreation, and checked by onPrepareDialog before filling the view.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose metadata is being fetched; set before the progress dialog is shown, cleared when
	 * a lookup ends, and saved as a Parcelable across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewHtml: a live-stream uri equal to this value skips the network lookup and
	 * shows the item title only.
	 */
	volatile String lastBadHtml;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress is called before the refresh menu item exists;
	 * onCreateOptionsMenu then starts the spinner.
	 */
	private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager must expand; gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Request to play track 0 once the service and playlist are both ready; consumed by the audio
     * connection or refreshList.
     */
    private boolean startPlaybackPending;

	/**
	 * Stays -1 until onCreate reads the theme color; used for the app name in share text.
	 */
	int themeColor = -1;
	
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	
	private boolean retainingInstance;

    /**
     * Save-as-sound choice held across the settings and permission round trips; -1 means nothing
     * pending. Every cancel, denial or completion resets both fields.
     */
    private int pendingRequestCode = -1;

    private int pendingTrackIndex = -1;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	private int toolbarSwatch;
	private TextView trackTitleView;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheSource cacheData;
	private TextView currentTimeView;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private String statusText;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
	 * means none. It is consumed by whichever comes first of the audio connection and refreshList
	 * with a service present.
	 */
	private int autoPlayTrack = -1;

	private Toast toast = null;
	private boolean currentTimeHidden = false;
	/**
	 * Created with the activity on the main thread, so runnables posted by the metadata callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Finishes a stream lookup: the task fields are cleared at once, and all view work is posted
	 * to the handler. With metadata present the title gains the song title after a blank line, for
	 * example "Episode 1" and song "Intro" give "Episode 1", two line breaks, "Intro". The
	 * listener text lists status, listeners, peak, max and bitrate, one per line.
	 */
	private void showTrackInfo(
			final AudioItem item, final StreamMetadata info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String displayInfo = "";
                    // A null result or the StreamMetadata.empty() object (compared by reference)
                    // leaves displayInfo empty, so onPrepareDialog hides that section.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        final String lineBreak =
                                System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder str = new StringBuilder();
                        str.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        str.append(lineBreak);
                        str.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        str.append(lineBreak);
                        str.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        str.append(lineBreak);
                        str.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        str.append(lineBreak);
                        str.append(getString(R.string.metadata_bitrate, info.bitrate));
                        displayInfo = str.toString();
                    }

                    // Album, artist and year are blanked so their dialog rows are hidden, and
                    // scroll is reset to the top for a new dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = displayInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields set just above,
                    // so they must be assigned first.
                    showDialog(DIALOG_TRACK_INFO);

                    Analytics.trackEasyEventWithCategory("Podcast",
                                  "Show Track Info",
                                  isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
	}

    /**
     * Builds the share text for a row. With a title, any of artist, album and publication date are
     * added in parentheses, comma separated and in that order, and the uri follows after a space;
     * for example title "Ep 3", artist "Host", album "Show" give "Ep 3 (Host, Show, <date>)
     * <uri>". Without a title only the uri is used, and a null item gives an empty string; in
     * every case the result is wrapped in the listening_to string.
     */
    private String buildTrackTitle(final AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.pubDate;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    StringBuilder b = new StringBuilder(trackTitle + " (");
                    if (haveArtist) {
                        b.append(artist);
                        if (haveAlbum) {
                            b.append(", ").append(album);
                        }
                        if (haveYear) {
                            // The publication date is parsed and formatted as an abbreviated date
                            // in the device locale.
                            Date d = DateParser.parse(year);
                            b.append(", ").append(DateUtils
                                    .formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    } else {
                        if (haveAlbum) {
                            b.append(album);
                            if (haveYear) {
                                Date d = DateParser.parse(year);
                                b.append(", ").append(DateUtils
                                        .formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        } else if (haveYear) {
                            Date d = DateParser.parse(year);
                            b.append(DateUtils
                                    .formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    b.append(")");
                    trackTitle = b.toString();
                }
                // Separates the title text from the uri that follows.
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                title = trackTitle + item.uri;
            }
            else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

	/**
	 * Returns "podcast_event", built by lowercasing the category name.
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Default play mode, reread from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	protected LinearLayoutManager layoutManager;

	private int seekPositionUnset = -536870913;
	private int trackOffsetUnset = -536870913;

	/**
	 * Bound flags track live connections; started flags stop onStart from issuing a second bind
	 * while one is in flight. onStop resets both pairs.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private AudioService audioService;

	private AudioCacheService cacheService;

	private boolean cacheServiceBound;

	private boolean cacheServiceStarted;
	
	/**
	 * Asks the manager service to LOAD PLAYLIST_FILENAME with a maximum age in milliseconds; the
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent intent =
				new Intent("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.action.LOAD", null, this,
                        Podcast22044_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the playlist field,
	 * gets repeat OFF and the getShuffleMode value, is reconciled with the service, and redraws
	 * the list; a not-loaded result falls back to expanding from resources. Errors only matter for
	 * expansion, where the refresh spinner is stopped.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the activity's previous one; the service is handed the new list
                // only if it held that one or none.
                boolean isOldPlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
	            // The manager passes the result through its static current-playlist slot, not
	            // through the broadcast intent.
	            Playlist pl = Podcast22044_PlaylistManager.getCurrentPlaylist();
	            if (pl != null) {
	                playlist = pl;
	                
	                // Set repeat and shuffle modes
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;

                    setupFromLoadedPlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved back at once; the expanded branch skips this
                    // because expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();

                    if (isOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // Re-runs onPrepareOptionsMenu so the go-to-current-track item reflects the
                    // new playlist.
                    supportInvalidateOptionsMenu();
                }
	        }
	        else if ("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // A saved playlist that could not be loaded is rebuilt from the resource arrays.
	            expandPlaylist();
	        }
	        else if ("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOldPlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast22044_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Set repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setupFromLoadedPlaylist(playlist);
                    refreshList();

                    if (isOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner that expandPlaylist started.
                hideRefreshProgress();
            }
	        else if ("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        }
	        else if ("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.ERROR".equals(action)) {
	            final String status = intent.getStringExtra(
	                    "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS");
	            if (status != null) {
	                // valueOf throws IllegalArgumentException for a status string that is not a
	                // PlaylistStatus name.
	                final PlaylistStatus info = PlaylistStatus.valueOf(status);
	                switch (info) {
	                case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
	                case ERROR_EXPANDING:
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
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
	 * the SAVE intent is started.
	 */
	private void savePlaylist() {
		final Intent intent =
				new Intent("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.action.SAVE", null, this,
                        Podcast22044_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", Podcast22044.PLAYLIST_FILENAME);
		Podcast22044_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it
	 * afterwards. An empty expander playlist carrying the cache key, source, shuffle and repeat
	 * modes and owner class is placed in the manager's slot first, then the intent is started and
	 * the refresh spinner shown; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent intent =
				new Intent("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Podcast22044_PlaylistManager.class);
		final Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
        expander.cacheKey = FOLDER_PLAYLIST;
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = "com.mivorio.dev278432.app601131." + RELATIVE_DETAIL_ACTIVITY_NAME;
		
		Podcast22044_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast22044_track_files);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast22044_track_titles);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast22044_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast22044_track_types);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME", Podcast22044.PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Makes the audio service play from a newly loaded playlist without losing its position. If
	 * the service's playlist matches the activity's field, it is swapped in directly. Otherwise,
	 * if it is the same playlist, the service's index is kept when it still points at the playing
	 * item; if not, the playing item is looked up in the new list by equality, then by uri.
	 * Example: the service's index is 3 but its row 3 is not the playing track, and that track's
	 * uri is at 5 in the new list, so the new list's index becomes 5.
	 */
	private void setupFromLoadedPlaylist(final Playlist pl) {
        if (audioService != null && pl != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(pl)) {
                        // A different playlist in the service is left alone; the new one is not
                        // handed over.
                        return;
                    }
                    // The service plays the same playlist, so restore its current item.
                    int index =
                            currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 from a failed lookup leaves the new
                    // list's own current index.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the context menu's play, pause and stop
                // entries reflect it.
                pl.playerState = audioService.getState();
            }
            
            // Replace the service's playlist with the newly loaded one.
            audioService.setPlaylist(pl);
            audioService.playerType = PLAYER_TYPE;
        }
	}
	
	/**
	 * On connect, the service is taken from the binder. If it has no playlist or an empty one it
	 * gets ours; if it holds the same playlist, the activity and adapter adopt the service's
	 * instance so index and state are shared. A cache sync then runs and any pending autoplay
	 * starts, with autoPlayTrack taking priority over startPlaybackPending.
	 */
	private ServiceConnection audioConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName name,
						final IBinder service) {
		            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
					audioServiceBound = true;

					if (playlist != null && audioService != null) {
						final Playlist svcPlaylist = audioService.getPlaylist();
						// Autoplay is enabled on every hand-over, matching what playTrack and the
						// context-menu actions do.
						if (svcPlaylist == null || svcPlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(true);
						}
						else if (playlist.isSamePlaylist(svcPlaylist)) {
                            Podcast22044.this.playlist = svcPlaylist;
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoPlay(true);
			                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			                if (adapter != null) {
			                    adapter.setPlaylist(svcPlaylist);
			                }
						}

			            cacheSyncTask = new CacheSyncTask();
			            if (cacheSyncTask != null) {
			                cacheSyncTask.execute();
			            }

						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							startPlaybackPending = false;
						}
						else if (startPlaybackPending) {
							Podcast22044.this.playTrack(0);
							startPlaybackPending = false;
						}
					}
					supportInvalidateOptionsMenu();
				}

				@Override
				public void onServiceDisconnected(final ComponentName name) {
					// Only the bound flag is cleared; onStop and onDestroy deal with the other
					// fields.
					audioServiceBound = false;
				}
			};

	/**
	 * On connect, the cache service first merges AUDIO_CACHE_FILENAME and then makes
	 * CACHE_FILENAME current; onStart repeats the same two calls when already bound. The adapter
	 * then gets the service as its cache tracker and a sync run reconciles cache records with
	 * files and player state.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(final ComponentName name,
						final IBinder service) {
		            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheServiceBound = true;
					cacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
					cacheService.setCurrent(CACHE_FILENAME);

					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())) {
		                audioService.setAutoPlay(true);
					}
		            
	                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.setCacheTracker(cacheService);
	                }

					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
				}

				@Override
				public void onServiceDisconnected(final ComponentName name) {
		            // Dropping the adapter's tracker stops rows from querying a service that has
		            // gone away.
		            cacheServiceBound = false;
		            cacheData = null;
	                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.setCacheTracker(null);
	                }
				}
			};

	// Blinks the current time label
	private Blinker timeBlinker = new Blinker(new Runnable() {
		// Each run flips the current-time label between VISIBLE and INVISIBLE; INVISIBLE keeps the
		// label's layout space, so neighbouring views do not shift.
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (currentTimeHidden) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				currentTimeHidden = !currentTimeHidden;
			}
		}
	});

    /**
     * Second step of saving a track as a system sound, after write-settings access is confirmed.
     * Without storage permission it shows a rationale dialog or requests directly, using the group
     * id as request code so onRequestPermissionsResult can finish the job. With permission it
     * calls setAsSound at once and clears the pending fields.
     */
    private void saveWithPermission(int radioId, int position) {
        pendingRequestCode = radioId;
        pendingTrackIndex = position;
        int check = ContextCompat.checkSelfPermission(Podcast22044.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast22044.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode rather than radioId because the
                                        // dialog listener runs later; both hold the same group id
                                        // here.
                                        ActivityCompat.requestPermissions(Podcast22044.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        radioId);
            }
        }
        else {
            switch (radioId) {
                case SAVE_TO_RINGTONE_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SAVE_TO_NOTIFICATION_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SAVE_TO_ALARM_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog; OK opens the system write-settings screen for this app with request
     * code 50, which onActivityResult matches to resume the save. Cancel or dismissal clears the
     * pending save.
     */
    private void requestWriteSettings(final int radioId, final int position) {
        pendingRequestCode = radioId;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI makes the settings screen open on this app's entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev278432.app601131"));
                            startActivityForResult(intent, 50);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Builds an OK and Cancel alert whose two buttons share one click listener, which therefore
     * tells them apart by the which argument; back or outside touch reaches the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder;
        AlertDialog dialog;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Hands an item to SetRingtoneService after checks in this order: external storage mounted, a
     * playlist present, a valid item, not a live stream, and for ringtones a device with a phone
     * radio. Each failure shows its own toast and stops. The service gets the item, the playlist's
     * asset folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager =
                            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A null TelephonyManager counts as having a phone, so the ringtone check
                    // passes.
                    boolean noPhone = telephonyManager != null
                            && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                    if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.mivorio.dev278432.app601131.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

	/**
	 * Plays the row at position: the playlist's index is set first, the item is read from the
	 * adapter, and if it and the service exist the service gets this playlist and a PLAY intent
	 * with the index. A stored cache progress of zero or more is sent as the seek position. If the
	 * service is not bound yet the same intent also binds it.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
	        audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(true);

			final Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			if (cacheService != null) {
				// Resumes from the last saved position; a negative result means none is stored and
				// the extra is left out.
				int startPos = cacheService.getProgress(item.uri);
				if (startPos >= 0) {
					intent.putExtra(EXTRA_SEEK_TO, startPos);
				}
			}
	        startService(intent);
            // Forces setStatusText to look the title view up again on its next call.
            trackTitleView = null;
	        
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Stores the text so onSaveInstanceState can keep it, and caches the title view lookup; a
	 * layout without R.id.track_title only stores the text.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True for any non-null uri other than the one held in lastBadHtml.
	 */
	private boolean isNewHtml(String filename) {
		return filename != null && !filename.equals(lastBadHtml);
	}

	/**
	 * Reacts to audio service broadcasts only while the service plays this playlist. A state
	 * change redraws all rows, a position change moves the seek bar and the elapsed-time label,
	 * and an error message replaces the status line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	        String action = intent.getAction();
	        
	        // Broadcasts from playback of another playlist would otherwise move this screen's seek
	        // bar.
	        final boolean updateForThisPlaylist = isPlayingThisPlaylist();

	        if (!updateForThisPlaylist) {
	            return;
	        }

	        if ("com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED".equals(action)) {
	            intent.getStringExtra("com.mivorio.dev278432.app601131.extra.STATE");
	            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
	            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	        }
	        else if ("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is cleared in onStop, so position updates between onStop and the
                // next layout lookup are ignored.
                if (seekBar != null) {
                    final int seekPos =
                            intent.getIntExtra("com.mivorio.dev278432.app601131.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String seekPositionStr =
                                TimeFormatter.formatTime(seekPos);
                        currentTimeView.setText(seekPositionStr);
                    }
                }
	        }
            else if ("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        }
	        else if ("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.mivorio.dev278432.app601131.broadcast.ERROR".equals(action)) {
	            final String message = intent
	                    .getStringExtra(EXTRA_ERROR_MESSAGE);
	            if (message != null) {
	                setStatusText(message);
	            }
	        }
	    }
	}

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a deletion shows a toast
     * when the uri belongs to this playlist, a LOADED broadcast for one of this screen's two cache
     * files starts a fresh sync and redraw, and error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0
                        && playlist != null) {
                    final int index = playlist.indexOfUri(fromUri);
                    if (index != -1) {
                        Toast.makeText(Podcast22044.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.mivorio.dev278432.app601131.extra.FILENAME");
                // Other screens share the cache service, so LOADED broadcasts for their files are
                // skipped.
                if (filename != null && (filename.equals(AUDIO_CACHE_FILENAME)
                        || filename.equals(CACHE_FILENAME))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast22044.this, message, Toast.LENGTH_LONG)
                    .show();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's two result actions; registered in onStart and removed in
     * onStop.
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
	 * Sets up the list, restores dialog, status and spinner state after recreation, and then
	 * obtains a playlist: a request to the manager when the arrays are expandable, or a direct
	 * build from the arrays. When the manager is already busy, the running request is left to
	 * finish and its broadcast to deliver the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager =
				LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast22044_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
		// Only the first creation of this instance reads the theme color; later code relies on a
		// value other than -1.
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeColor(this);
		}
		
		// Dialog text is restored so a recreated activity can refill its managed dialogs; a
		// Parcelable item under GETTING_TRACK_INFO_STATE_KEY marks a lookup that was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO_STATE_KEY);
			lastBadHtml = savedInstanceState
					.getString(LAST_BAD_HTML_STATE_KEY);
			final AudioItem item =
					savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE_KEY);
			if (item != null) {
				pendingTrackInfoItem = item;
			}

			trackInfoTitle =
					savedInstanceState.getString(TRACK_TITLE_KEY);
			trackInfoAlbum =
					savedInstanceState.getString(TRACK_ALBUM_KEY);
			trackInfoArtist =
					savedInstanceState.getString(TRACK_ARTIST_KEY);
			trackInfoYear =
					savedInstanceState.getString(TRACK_YEAR_KEY);
			trackInfoShoutcast =
					savedInstanceState.getString(TRACK_SHOUTCAST_KEY);
			trackInfoDescription =
					savedInstanceState
							.getString(TRACK_DESCRIPTION_KEY);
			trackInfoScrollY =
					savedInstanceState
							.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE_KEY);
		}
		
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after rotation does not
		// restart a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		startPlaybackPending = false;

		if (!Podcast22044_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
            		R.array.Podcast22044_track_types,
            		R.array.Podcast22044_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed when a track-info dialog was showing or pending;
                // otherwise a saved playlist up to one day old is accepted.
                loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Non-expandable arrays are turned into a playlist here without the manager, with
                // the same cache key, source, modes and owner class that expandPlaylist uses.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.cacheKey = FOLDER_PLAYLIST;
                expander = expander.addTracks(this,
                        R.array.Podcast22044_track_files,
                        R.array.Podcast22044_track_titles,
                        R.array.Podcast22044_track_descriptions,
                        R.array.Podcast22044_track_types);
                expander.source = PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = "com.mivorio.dev278432.app601131."
                        + RELATIVE_DETAIL_ACTIVITY_NAME;
                playlist = expander.build();
                refreshList();
            }
		}
		else {
            // On recreation the restored flags are kept; only a fresh start recomputes
            // expandability while the manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Podcast22044_track_types,
                                R.array.Podcast22044_track_files);
            }
    		// Restarts the spinner for an expansion still running from before recreation.
    		if (Podcast22044_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
		}

		// Hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Display rotation is recorded once, at creation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, whichever exist, and persists its
     * name with a synchronous commit. A non-empty message reuses one Toast, so rapid taps replace
     * the text instead of queuing toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor =
                    preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

	/**
	 * Creates each managed dialog once per id; the inflated track-info view is kept in
	 * trackInfoView so onPrepareDialog can fill it on each show. Both OK and cancel on the info
	 * dialog clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater =
                    LayoutInflater.from(this);
            trackInfoView =
                    inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create()
            ;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(
                    getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the running lookup and
                            // forgets the pending item, so no result dialog follows.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
	}

	/**
	 * Runs the chosen context-menu action. showContextMenu adds every entry with the action as
	 * group id and the playlist index as item id, so id below is a row index; id -1 goes to the
	 * superclass. Play, stream and download-and-play are counted as plays for analytics.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean playStarted = false;
		Intent intent = null;
        
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
		switch (item.getGroupId()) {
		// Only records the item and shows the progress dialog; onPrepareDialog starts the lookup.
		case MENU_GROUP_GET_INFO:
            if (playlist != null) {
                final AudioItem itemToLookUp = playlist.getItem(id);
                if (itemToLookUp != null) {
                    itemToLookUp.type.isLiveStream();
                    pendingTrackInfoItem = itemToLookUp;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
			break;
        // Downloads through the bound cache service when present, otherwise starts the service
        // with a DOWNLOAD intent; live streams and non-downloadable items are skipped.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                final AudioItem itemToDownload = playlist.getItem(id);
                if (itemToDownload != null && itemToDownload.isDownloadable()
                        && !itemToDownload.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(itemToDownload.uri, false);
                    } else {
                        Intent downloadIntent =
                                new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, itemToDownload.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				final AudioItem itemToDownload =
						playlist.getItem(id);
				if (itemToDownload != null && itemToDownload.isDownloadable()
				        && !itemToDownload.type.isLiveStream()) {
					// A fresh request code keeps this track's play PendingIntent from being merged
					// with an earlier one.
					final int requestCode = RequestCodes.next();
					final PendingIntent playIntent =
							Podcast22044.createPlayIntent(this,
							        playlist, id, itemToDownload.title, requestCode);
					if (playIntent != null) {
						if (cacheService != null) {
							// The cache service fires playIntent after the download, so playback
							// starts from the downloaded file.
							cacheService.download(itemToDownload.uri, false, true, playIntent);
						}
						else {
							final Intent downloadIntent =
									new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI,
									itemToDownload.uri);
							downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
							downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
							startService(downloadIntent);
						}
                        playStarted = true;
					}
					else {
                        Toast.makeText(Podcast22044.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
					}
				}
			}
        	break;
        case MENU_GROUP_STOP_DOWNLOADING:
            if (playlist != null && cacheService != null) {
                AudioItem itemToStop = playlist.getItem(id);
                if (itemToStop != null) {
                    cacheService.cancelDownload(itemToStop.uri);
                }
            }
            break;
        case MENU_GROUP_STREAM:
        case MENU_GROUP_PLAY:
            playTrack(id);
            playStarted = true;
            break;
        // Pause and stop act only when this row is the service's current track in this playlist.
        case MENU_GROUP_PAUSE:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(true);
                intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(id)) {
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(true);
                intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // For the current track the service seeks to 0 and the saved progress is reset; for
        // another row only the saved progress is reset, which needs the cache service.
        case MENU_GROUP_REWIND:
            if (audioService != null && playlist != null) {
                boolean rewound = false;
                boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);
                if (isCurrentItem) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                    }
                    rewound = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(id), 0);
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
        case MENU_GROUP_DELETE:
            if (playlist != null) {
                AudioItem itemToDelete = playlist.getItem(id);
                if (itemToDelete != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(itemToDelete.uri);
                    } else {
                        Intent deleteIntent =
                                new Intent("com.mivorio.dev278432.app601131.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, itemToDelete.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
		case SHARE_GROUP_PLAYING_THIS:
            // Builds share text with buildTrackTitle and sends it as text/plain through the system
            // chooser flow of ACTION_SEND.
            if (shareInListEnabled) {
                final Playlist pl = playlist;
                if (pl != null) {
        			final AudioItem ai = pl.getItem(id);
        			if (ai != null) {
        			    String title = buildTrackTitle(ai);
        			    if (title.length() == 0) {
        			        title = getString(R.string.listening_to,
        			                AppUtils.getAppName(this, themeColor));
        			    }
        				intent = new Intent(
        						Intent.ACTION_SEND);
        				intent.setType("text/plain");
        				intent.putExtra(Intent.EXTRA_TEXT, title);
        			}
        			else {
                        Toast.makeText(Podcast22044.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
        			}
                }
                else {
                    Toast.makeText(Podcast22044.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
    			if (intent != null) {
    				startActivity(intent);
    			}
            }
			break;
        // Each save entry acts only when its allowed flag is true; write-settings access is
        // checked first and storage permission second.
        case SAVE_TO_RINGTONE_GROUP:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(SAVE_TO_RINGTONE_GROUP, id);
                }
                else {
                    requestWriteSettings(SAVE_TO_RINGTONE_GROUP, id);
                }
            }
            break;
        case SAVE_TO_NOTIFICATION_GROUP:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(SAVE_TO_NOTIFICATION_GROUP, id);
                }
                else {
                    requestWriteSettings(SAVE_TO_NOTIFICATION_GROUP, id);
                }
            }
            break;
        case SAVE_TO_ALARM_GROUP:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    saveWithPermission(SAVE_TO_ALARM_GROUP, id);
                }
                else {
                    requestWriteSettings(SAVE_TO_ALARM_GROUP, id);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
		if (playStarted) {
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEventWithCategory("Podcast",
					"Play", "Podcast22044");
		}
		return true;
	}

    /**
     * Below API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and, with a playlist, the
     * player state name and current index, in the activity's private preferences. refreshList
     * reads listIndex back to restore scroll.
     */
    private void savePlaybackState() {
		if (layoutManager != null) {
			final int currentFirstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int listIndex = currentFirstVisible != RecyclerView.NO_POSITION ? currentFirstVisible : 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
					ed.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22044_activity_title);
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
		// Class names this screen may return to, from the activity_000_classes array.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If the user granted write-settings access
	 * and a save is pending, the storage-permission step runs next; otherwise the pending save is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a save after the storage permission dialog: the request code is the SAVE_TO group,
	 * and the sound is set only if the first result is granted. The pending fields are cleared
	 * afterwards whatever the outcome, because setAsSound has already read pendingTrackIndex.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SAVE_TO_RINGTONE_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SAVE_TO_NOTIFICATION_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SAVE_TO_ALARM_GROUP:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Loads the banner again into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup and drops the item and service references before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A swatch of -1 leaves the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int paletteId) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills five sections (title, artist, album,
	 * year, stream info, description), hiding each heading, divider and text with GONE when its
	 * value is empty. For the progress dialog it starts the lookup for pendingTrackInfoItem: a
	 * stream metadata task for live streams, an asset task for bundled files, and a URL task for
	 * others.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled while the dialog is not meant to be showing or before
			// onCreateDialog inflated the view.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			final TextView titleText =
					(TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String text = trackInfoTitle;
				// An empty title shows the track_has_no_title string instead of a blank line.
				if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
				}
				titleText.setText(text);
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
			final TextView albumText =
					(TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
			final TextView yearText =
					(TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText =
					(TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description is laid out;
					// scrolling earlier would be clamped to the old content height.
					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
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
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item =
					pendingTrackInfoItem;
			// A live stream whose uri equals lastBadHtml skips the network and shows the title
			// with empty metadata.
			if (item != null) {
				if (item.type.isLiveStream()) {
					String filename = item.uri;
					if (isNewHtml(filename)) {
						pendingTrackInfoItem = item;

						// Every terminal callback clears the task and pending item first and posts
						// dialog removal and toasts to the handler; the begin, end and prepare
						// callbacks do nothing.
						final TrackInfoTask.Listener reader = new TrackInfoTask.Listener() {
							public void onError(final String error) {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(
													Podcast22044.this,
													getString(
															R.string.error_getting_track_info_format,
															new Object[] { error }),
													Toast.LENGTH_LONG).show();
											Analytics
													.trackEasyEventWithCategory("Podcast",
															"Show Track Info",
															"Error (Getting HTTP Source: "
																	+ error
																	+ ")");
										}
									});
								}
							}

							@Override
							public void onTrackInfo(final StreamMetadata info) {
								// A null result is reported through onError with the uri as the
								// error text.
								if (info == null) {
									onError(item.uri);
									return;
								}
								trackInfoTask = null;
								showTrackInfo(item,
										info);
							}

							public void onNotFound() {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											Toast.makeText(
													Podcast22044.this,
													getString(R.string.source_not_found),
													Toast.LENGTH_LONG).show();
											Analytics
													.trackEasyEventWithCategory("Podcast",
															"Show Track Info",
															"Error (HTTP Source Not Found)");
										}
									});
								}
							}

							public void onCancelled() {
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Analytics
                                                    .trackEasyEventWithCategory("Podcast",
                                                            "Show Track Info",
                                                            "Cancelled");
                                        }
									});
								}
							}

							public void onBeginRequest() {
							}

							public void onEndRequest() {
							}

							public void onPrepare() {
							}
						};

						final ShoutcastInfoTask metadataTask =
								new ShoutcastInfoTask(reader);
						// Stored before execute so the progress dialog's cancel listener can
						// cancel it.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item,
								StreamMetadata.empty());
					}
				}
				else {
					pendingTrackInfoItem = item;
					// Same callback pattern for files: errors, not-found and cancel post their UI
					// work, and a metadata record fills the dialog fields.
					final MetadataCallback reader = new MetadataCallback() {
						public void onError(final String error) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
												Podcast22044.this,
												getString(
														R.string.error_getting_track_info_format,
														new Object[] { error }),
												Toast.LENGTH_LONG).show();
										Analytics.trackEasyEventWithCategory("Podcast",
													"Show Track Info",
													"Error (Getting Asset: "
													+ error
													+ ")");
									}
								});
							}
						}

						@Override
						public void onMetadata(final TrackMetadata record) {
							if (record == null) {
								onError(item.uri);
								return;
							}
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							String title = item.title;
							String album;
							String artist;
							String year;
							String description = item.description;
							if (record == null) {
								album = artist = year = "";
							} else {
								// A tag title replaces the playlist title only when non-empty; for
								// example an empty tag keeps "Episode 4", while "Pilot" replaces
								// it.
								String tagTitle = record.title;
								if (tagTitle.length() > 0) {
									title = tagTitle;
								}
								album = record.album;
								artist = record.artist;
								year = record.year;
							}
							trackInfoTitle = title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = description;
							showingTrackInfo = true;
							// The info dialog is shown before the posted removal of the progress
							// dialog runs.
							showDialog(DIALOG_TRACK_INFO);
							
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
								Analytics
										.trackEasyEventWithCategory("Podcast", "Show Track Info", "Audio Item");
							}
						}

						public void onNotFound() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
												Podcast22044.this,
												getString(R.string.file_not_found),
												Toast.LENGTH_LONG).show();
										Analytics.trackEasyEventWithCategory("Podcast",
														"Show Track Info",
														"Error (Asset Not Found)");
									}
								});
							}
						}

						public void onCancelled() {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Analytics.trackEasyEventWithCategory("Podcast",
												"Show Track Info", "Cancelled");
									}
								});
							}
						}

						public void onBeginRequest() {
						}

						public void onEndRequest() {
						}

						public void onPrepare() {
						}
					};

					// Bundled tracks are opened by path relative to the playlist's asset folder,
					// for example "ep1.mp3" in folder "audio" becomes "audio/ep1.mp3".
					if (item.isAsset()) {
						final AssetTrackInfoTask assetTask =
								new AssetTrackInfoTask(reader);
						trackInfoTask = assetTask;
						try {
	                        String trackPath = item.uri;
	                        String folder = (playlist != null) ? playlist.assetFolder : null;
	                        // Needs to take subfolders into account
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + trackPath;
							}
							// openFd throws IOException when the asset is missing or stored
							// compressed, which ends in the error toast below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackPath) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										Toast.makeText(
												Podcast22044.this,
												getString(
														R.string.error_getting_track_info_format,
														new Object[] { item.uri }),
												Toast.LENGTH_LONG).show();
										Analytics
												.trackEasyEventWithCategory("Podcast",
														"Show Track Info",
														"Error (Opening Asset)");
									}
								});
							}
						}
					}
					else {
						final UrlTrackInfoTask remoteTask =
								new UrlTrackInfoTask(reader);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			}
			else {
                // No pending item, for example after a lookup cleared it, only closes the progress
                // dialog with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(
                                    Podcast22044.this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.trackEasyEventWithCategory("Podcast",
                		"Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returning to an expandable playlist rereads the manager's status: an expanded but unsaved
	 * result is expanded again, and a saved one is reloaded if under a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refreshOnRestart();
			PlaylistStatus status = Podcast22044_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels the sync task, unbinds both services
	 * and unregisters all four receivers. The cache save is requested before the cache unbind so
	 * the service reference is still set. Views are forgotten because onStart does not restore
	 * them.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast22044_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheTracker(null);
        }
        // requestSave receives cacheService directly and may get null when the service never
        // connected.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        	cacheServiceStarted = false;
			cacheService = null;
		}

        if (cacheServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Runs on every pause so the scroll position survives even when onStop is skipped by
        // process death.
        savePlaybackState();
        retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the track-info state, spinner and refresh flags and the status line. The dialog's
	 * scroll offset is read only while it is showing, otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		final AudioItem pendingInfoItem =
				pendingTrackInfoItem;
		if (pendingInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_STATE_KEY,
					pendingInfoItem);
		}
		outState.putString(LAST_BAD_HTML_STATE_KEY,
				lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_STATE_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_SHOUTCAST_KEY,
				trackInfoShoutcast);
		outState.putString(TRACK_DESCRIPTION_KEY,
				trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(IS_EXPANDABLE_KEY, playlistExpandable);
		
		outState.putString(STATUS_KEY, statusText);
	}

	/**
	 * Records a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Background pass that reconciles each playlist item's cache record with files on disk and,
	 * when the audio service is bound, with its player state. It returns whether anything changed
	 * so onPostExecute redraws the list only then. onStop cancels it, and the loops test
	 * isCancelled on every item.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(
				final Void... params) {
			final Playlist pl = playlist;
			final AudioCacheService cacheService = Podcast22044.this.cacheService;
			boolean refreshNeeded = false;
			if (pl != null && cacheService != null) {
				// Storage and download availability are read once per run, not per item.
				final boolean cacheAvailable =
						NetworkState.isStorageAvailable();
				final boolean downloadAllowed =
						NetworkState.canDownload();
		        if (audioService != null) {
		            final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	        		final AudioItem currentItem = isPlayingThisPlaylist ?
		                audioService.getCurrentItem() :
		                AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String fromUri = item.uri;
						final boolean correctTrack = item.isSameTrack(currentItem);
						if (cacheService.contains(fromUri)) {
							final CacheItem cacheItem =
									cacheService.getItem(fromUri);
							// An item flagged downloaded whose file is gone, or whose storage is
							// unavailable, is unpinned.
							if (cacheItem.downloaded) {
								if (!cacheAvailable
									|| cacheService == null 
									|| cacheItem.fileName == null || cacheItem.fileName.length() == 0
											|| !new File(cacheService.getCachedFilePath(cacheItem.fileName))
													.exists()) {
										cacheService.setPinned(fromUri, false);
										refreshNeeded = true;
									}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (!cacheAvailable
									|| cacheService == null 
									|| cacheItem.fileName == null || cacheItem.fileName.length() == 0
											|| !new File(cacheService.getCachedFilePath(cacheItem.fileName))
													.exists()) {
									cacheService.setStatus(fromUri, CacheState.NONE);
								}
								else {
									cacheService.setPinned(fromUri, true);
								}
								refreshNeeded = true;
							}
							final CacheState cacheState = cacheItem.state;
							// Queued downloads are started only when downloading is currently
							// allowed.
							if (downloadAllowed && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !correctTrack)) {
								cacheService.setStatus(fromUri, CacheState.STOPPED);
								refreshNeeded = true;
							}
						}
						// The current track's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state leaves it unchanged
						// and does not set refreshNeeded.
						if (isPlayingThisPlaylist && correctTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheService.setStatus(fromUri, CacheState.STREAMING);
								}
								else {
									cacheService.setStatus(fromUri, CacheState.PLAYING);
								}
							}
							else if (audioService.isPaused()) {
								cacheService.setStatus(fromUri, CacheState.PAUSED);
							}
							else {
								continue;
							}
							refreshNeeded = true;
						}
					}
		        }
		        else {
					// Without an audio service only the file checks run; player statuses are left
					// as they are.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String fromUri = item.uri;
						if (cacheService.contains(fromUri)) {
							final CacheItem cacheItem =
									cacheService.getItem(fromUri);
							final boolean fileExists = cacheAvailable
									&& cacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
							if (cacheItem.downloaded) {
								if (fileExists) {
									continue;
								}
								cacheService.setPinned(fromUri, false);
							}
							else {
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (fileExists) {
									cacheService.setPinned(fromUri, true);
								}
								else {
									cacheService.setStatus(fromUri, CacheState.NONE);
								}
							}
							refreshNeeded = true;
						}
					}
		        }
			}
			else if (playlist != null) {
				final AudioCacheService service = cacheService;
			}
			return refreshNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// A cancelled run or one without changes leaves the list as is.
			if (!isCancelled() && result && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the player bar buttons. Play gives the service this playlist and starts the current
	 * index, or 0 without a playlist. Previous and next go to the service while it plays this
	 * playlist; otherwise they only move the local playlist's index and redraw. Repeat cycles OFF
	 * to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
	 */
	@Override
	public void onClick(View v) {
        if (null != v) {
            final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					final Intent intent =
							new Intent(audioService.getPlayAction(), null, this,
									audioService.getClass());
		            int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		            intent.putExtra(EXTRA_TRACK_INDEX, currentIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
					startService(intent);
    		        getEventName();
    		        getActivityTitleForAnalytics();
    		        Analytics.trackEventWithCategory("Podcast",
    		        		"Play", "Podcast22044");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent =
							new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent =
							new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent =
							new Intent(audioService.getNextAction(), null, this,
									audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode;
				String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                	shuffleMode = ShuffleMode.SEQUENTIAL;
                	message = getString(R.string.audio_shuffle_is_off);
                }
			}
			else if (id == R.id.indicator_repeat) {
				// With no playlist the cycle starts from OFF.
				final RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(
                            R.string.repeating_current_song));
					break;
				case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(
                            R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

    /**
     * Binds the audio service with a START intent, and both starts and binds the cache service, so
     * the cache service keeps running after onStop unbinds it. When the cache service is already
     * bound, its two cache files are reloaded instead. Each receiver is registered only when its
     * field is null, which stops repeated onStart calls from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent intent = new Intent("com.mivorio.dev278432.app601131.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceBound && !cacheServiceStarted) {
	        cacheServiceStarted = true;
			Intent intent =
					new Intent("com.mivorio.dev278432.app601131.AudioCache.action.START", null, getApplicationContext(),
							AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT asks the system to treat the cache service as important as this
			// activity while it is bound.
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            cacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
            cacheService.setCurrent(CACHE_FILENAME);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR");
            // Local broadcasts are matched by action; the default category is added to each filter
            // as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        cacheServiceReceiver, filter);
            }
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev278432.app601131.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev278432.app601131.Podcast22044.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager
                        .registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Set in onCreate from the default display; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Inflates the options menu, pins the share item as an action, and keeps the refresh item only
     * for expandable playlists. A spinner requested before the menu existed is started here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressWhenReady) {
	            showRefreshProgress();
	        }
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator; before the menu is built it
	 * only records the request for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

	/**
	 * Collapses the indicator and drops any request that was waiting for the menu.
	 */
	private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The go-to-current-track item is visible only when the service plays this playlist and it has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (correctPlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first use, or hands the existing one the new playlist and cache
     * service, then restores the saved scroll row. If the service is bound, a pending autoplay
     * starts only when the service is stopped, or paused on a different playlist, so a track
     * already playing or paused here is not restarted. The pending request is cleared either way;
     * for example a service paused on this playlist keeps its track and autoPlayTrack becomes -1.
     */
    private void refreshList() {
		if (recyclerView == null) {
            return;
        }
	    
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
			        new PlaylistAdapter(this, this, this,
			                playlist, cacheService,
			                R.layout.podcast_list_row_podcast22044));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
	            if (cacheService != null) {
	                adapter.setCacheTracker(cacheService);
	            }
			}
		}
		final SharedPreferences settings =
				getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean correctPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !correctPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (startPlaybackPending) {
				boolean correctPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !correctPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// With nothing pending there is nothing to clear.
				return;
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Shared with the receivers, service callbacks and CacheSyncTask's background thread; several
	 * callbacks replace it with the service's instance so both share index and state.
	 */
	private Playlist playlist;

	/**
	 * Shuffle mode for new playlists and loaded ones; as written the result is SEQUENTIAL, because
	 * the local is set just before the null test.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode =
				ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			// Try to get the mode from the current playlist.
			final Playlist pl = playlist;
			if (pl != null) {
				shuffleMode = pl.shuffleMode;
			}
			else {
				// Try getting the value from the audio service.
				final AudioService svc = audioService;
				if (svc != null) {
					shuffleMode = svc.getShuffleMode();
				}
				else {
					// Use as a last resort.
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Handles the options menu. Go-to-current opens the episode screen for the playing index;
	 * refresh saves scroll state and re-expands; stop sends STOP; share builds text from the
	 * service's now-playing text and uri, else from the playlist's current item, else from the app
	 * name. Items left unhandled, including the two shuffle items, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.preferences:
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			handled = true;
			break;
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (correctPlaylist && currentIndex != -1) {
                    final Intent gotoItemIntent =
                            new Intent(this, Podcast22044_Episode.class);
                    gotoItemIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    gotoItemIntent.putExtra("TRACK_INDEX",
                            currentIndex);
                    // The episode screen receives the playlist through the manager's static slot,
                    // not through the intent.
                    Podcast22044_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(gotoItemIntent);
                    handled = true;
                }
            }
            if (!handled) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        case R.id.shuffle_mode_on:
			final ShuffleMode shuffled =
					ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			final ShuffleMode sequential =
					ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEventWithCategory("Podcast",
            		"Refresh", "Podcast22044");
            Analytics.trackEasyEventWithCategory("Podcast",
				"Refresh", null);
            handled = true;
            break;
		case R.id.stop:
			if (audioService != null) {
				final Intent svcIntent =
						new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
				startService(svcIntent);
			}
			handled = true;
			break;
		case R.id.share:
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
			    String nowPlaying = audioService.getNowPlayingText();
                // The placeholder no_track text is not worth sharing, so only the uri is used
                // then.
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying
						.equals(getString(R.string.no_track))) {
				    title = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem =
						audioService.getCurrentItem();
				if (currentItem != null) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
				}
			}
            else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                final AudioItem currentItem = playlist.getCurrentItem();
                title = buildTrackTitle(currentItem);
            }
			if (title.length() == 0) {
			    title = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeColor));
			}
			Intent shareIntent = new Intent(
					Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(shareIntent);
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Default false; the save cases in onContextItemSelected act only when the matching flag is
	 * true. The two share flags gate the share context entry and the share action.
	 */
	private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareInListEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Copies the service's position to the seek bar and elapsed-time label; a position of -1 shows
	 * "0:00". It re-posts itself on the seek bar every 1000 ms while the service is playing, and
	 * stops once playback stops or the seek bar is cleared in onStop.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					if (audioService != null && seekBar != null) {
						final int pos = audioService.getCurrentPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							if (currentTimeView == null) {
								currentTimeView = (TextView) findViewById(R.id.time_current);
							}
							if (currentTimeView != null) {
								String elapsedTime =
										TimeFormatter.formatTime(pos);
								currentTimeView.setText(elapsedTime);
							}
						}
						else {
							seekBar.setProgress(pos);
							if (currentTimeView == null) {
								currentTimeView = (TextView) findViewById(R.id.time_current);
							}
							if (currentTimeView != null) {
								currentTimeView.setText("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			};

	/**
	 * Opens the episode screen for a row after any interstitial ad; the playlist is passed through
	 * the manager's static slot and CLEAR_TOP reuses an existing episode screen in the task.
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast22044_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast22044_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.runAfterInterstitial(this,
				new StartActivityRunnable(this, intent));
	}

	/**
	 * Builds a row's context menu with the action as group id and the row index as item id. With
	 * the cache service bound, downloadable remote items not yet cached get download, cancel and
	 * stream entries by cache status; other items get play, pause, stop, rewind and delete by
	 * player state. For example a STREAMING item gets Download but not Download and play or
	 * Stream. Without the cache service only Share can appear.
	 */
	@Override
	public void showContextMenu(final ContextMenu menu, final int index) {
        final Playlist pl = playlist;
        if (pl != null && pl.isValidIndex(index)) {
            final AudioItem item = pl.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile() &&
                        !cacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        final CacheState downloadState = cacheService.getStatus(item.uri);
                        if (downloadState != CacheState.QUEUED
                                && downloadState != CacheState.DOWNLOADING
                                && downloadState != CacheState.DOWNLOADED
                                && downloadState != CacheState.PLAYING) {
                            // Download and play is left out while the item is streaming; plain
                            // download is still offered.
                            if (cacheService.getStatus(item.uri) != CacheState.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(item.uri) == CacheState.DOWNLOADING) {
                        menu.add(MENU_GROUP_STOP_DOWNLOADING, index, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    final CacheState streamState = cacheService.getStatus(item.uri);
                    if (streamState != CacheState.STREAMING
                            && streamState != CacheState.DOWNLOADING
                            && streamState != CacheState.DOWNLOADED
                            && streamState != CacheState.PLAYING) {
                        menu.add(MENU_GROUP_STREAM, index, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // Pause needs this row to be the service's current track and playing; stop and
                    // rewind also appear while paused, rewind only past position 0.
                    final boolean isCurrentItem = audioService != null
                            && pl.isSamePlaylist(audioService.getPlaylist()) && pl.isCurrentIndex(index);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null
                                && audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
				else {
                    final boolean isCurrentItem = audioService != null
                            && pl.isSamePlaylist(audioService.getPlaylist()) && pl.isCurrentIndex(index);
					PlayerState state = pl.playerState;
					// Play is offered unless this row is the current track and the playlist's
					// state is Playing.
					if (!isCurrentItem || state != PlayerState.Playing) {
						menu.add(MENU_GROUP_PLAY, index, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentItem) {
						if (state == PlayerState.Playing
								|| state == PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getCurrentPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for files the cache holds.
					if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
            if (shareInListEnabled) {
                menu.add(SHARE_GROUP_PLAYING_THIS, index, 0,
						R.string.audio_context_menu_share);
            }
        }
	}
}
