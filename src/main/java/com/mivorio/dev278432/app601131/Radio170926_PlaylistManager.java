/*
 * Runs playlist work one intent at a time on a background worker: loading a playlist from a file,
 * expanding the current playlist with entries from string-array resources, and saving it. Results
 * go out as local broadcasts that carry a filename, a playlist id or a status name, while the
 * playlist itself is passed through a static field that getSharedPlaylist reads. Each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, which readStatus and the
 * static helpers poll. A cancel intent is caught in onStartCommand on the main thread, ahead of
 * the queue, and marks any current loader or expander cancelled.
 */
package com.mivorio.dev278432.app601131;

import static com.mivorio.dev278432.app601131.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Radio170926_PlaylistManager extends IntentService {

  /**
   * Action names begin with the string getActionPrefix returns. The extras further down use a
   * shorter prefix without the Radio170926 part, so a match on that prefix finds actions and
   * broadcasts but not extras.
   */
  private static final String ACTION_LOAD = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.action.CANCEL";

  /**
   * These are sent only through LocalBroadcastManager, so a receiver must register with the local
   * manager in this process to see them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.broadcast.ERROR";

  /**
   * Names the private preferences file that holds the last status under STATUS_PREFERENCE_KEY.
   * Only setStatus writes it and only readStatus reads it.
   */
  private static final String PREFERENCES = "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager";
  private static final String STATUS_PREFERENCE_KEY = "STATUS";

  public static final String EXTRA_FILENAME = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so a playlist loaded or expanded in one run is still there for the next intent and for
   * other components. LOAD and EXPAND replace it; SAVE and EXPAND read it.
   */
  private static Playlist sharedPlaylist;

  /**
   * Volatile because the worker thread in onHandleIntent assigns these while onStartCommand and
   * onDestroy read them on the main thread to cancel. The loader field holds either the current
   * load or the current save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a cancel intent sets this and nothing here clears it, so later LOAD or EXPAND intents in
   * the same instance also end in their cancelled branches.
   */
  private volatile boolean cancelled;
  /**
   * Starts as UNKNOWN on each new instance. setStatus keeps it in step with the stored preference,
   * and broadcastError reports it.
   */
  private volatile PlaylistStatus status = UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Radio170926_PlaylistManager() {
    super("Radio170926_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // savePlaylist reuses the loader field, so the SAVING check keeps a save in progress from
    // being marked cancelled on destroy. A load that is still pending or running is cancelled by
    // setting its state directly.
    if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Creates an Intent to load a playlist from the given file, without any limit on its age.
   */
  static Intent createLoadIntent(final Context context, final String filename) {
    // Explicit intent aimed at this service. The 0L age overrides the one-day default that
    // onHandleIntent applies when the extra is absent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio170926_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, has no file or cannot be read. A
   * cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, final long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    try {
      // now is taken before open, so the time spent opening the file does not add to the measured
      // age.
      final long now = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.hasFailed())
        setStatus(ERROR_LOADING);
      if (loader.isCancelled() || loader.hasFailed())
        return null;
      // Worked example: with a one-day maximum of 86,400,000 ms and a file stamped two days
      // earlier, the age is 172,800,000 ms and the result is STALE. A timestamp later than now
      // gives a negative age, which is also STALE.
      final long ageMillisecs = now - loader.timestamp;
      // a maximum age of 0 or less accepts a playlist of any age
      if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
        setStatus(STALE);
        return null;
      }
      // The playlist body is read only after the age check passes. FRESH is stored and
      // AudioService is told before the caller makes its own cancellation check.
      final Playlist playlist = loader.readPlaylist(this);
      setStatus(FRESH);
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_LOADING);
    }
    return null;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // valueOf needs the stored text to be an exact PlaylistStatus name. setStatus writes name(),
    // so values round-trip; with no stored key the result stays UNKNOWN.
    if (preferences != null && preferences.contains(STATUS_PREFERENCE_KEY))
      status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * The ACTION_ and BROADCAST_ names above share this prefix, so a receiver can recognise any of
   * this service's actions or broadcasts by it.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev278432.app601131.Radio170926.PlaylistManager.";
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * These helpers read the stored preference, not an instance field, so any component can call
   * them without holding a service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == LOADING || status == EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == SAVING || status == EXPANDING;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // When there is no playlist or the filename is null or empty, this reports ERROR_SAVING before
    // any loader is built. That replaces the SAVING status that onHandleIntent set.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(SAVING);
    // The save runs through the same loader field as loads, which is why onDestroy checks for
    // SAVING before it cancels.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, filename);
      setStatus(SAVED);
      Intent intent = new Intent();
      // The success broadcast carries only the filename; the saved playlist is the one
      // getSharedPlaylist returns.
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus statusValue) {
    status = statusValue;
    // The field is set first, so broadcastError sees the new value even when the preferences
    // cannot be written.
    SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString(STATUS_PREFERENCE_KEY, statusValue.name());
    // commit writes synchronously on the worker thread, so a readStatus call made after setStatus
    // returns sees the new value.
    editor.commit();
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status name is the only thing that tells a receiver which operation failed and
    // how, for example ERROR_SAVING or CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the IntentService worker thread, one intent at a time in arrival order. A SAVE
    // queued after an EXPAND therefore saves the expanded playlist.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so readStatus reports it for the whole
        // load.
        setStatus(LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without this extra, a playlist older than one day (86,400,000 ms) counts as stale.
        // createLoadIntent passes 0 to accept any age.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1)); // 1 day
        if (filename == null || "".equals(filename)) {
          setStatus(ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // This check runs after the load returns. A cancel that arrives after a successful read
        // still reports CANCELLED_LOADING and leaves sharedPlaylist unchanged, even though
        // loadPlaylist already stored FRESH and notified AudioService.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The static playlist is set before the broadcast goes out, so a receiver can fetch it
          // with getSharedPlaylist as soon as it gets the id.
          sharedPlaylist = playlist;
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(EXPANDING);
        Playlist playlist = null;
        // Local copy, so the whole expansion works on one playlist even if setSharedPlaylist
        // replaces the static field meanwhile.
        Playlist sharedPlaylist = Radio170926_PlaylistManager.sharedPlaylist;
        String playlistId = sharedPlaylist == null ? null : sharedPlaylist.id;
        if (sharedPlaylist == null) {
          setStatus(ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Each of these must name a string-array resource. A missing extra leaves 0, which
        // getStringArray cannot resolve.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // A null filename passes this test because only the empty string is excluded. savePlaylist
        // then turns a null filename into ERROR_SAVING.
        if (!"".equals(filename))
          saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        // A cancel that arrived before this point stops the expansion before any resources are
        // read.
        if (cancelled) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, sharedPlaylist.id);
          return;
        } else if (sharedPlaylist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(sharedPlaylist.id, sharedPlaylist.name);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              // Copies the header fields onto the expander so the expanded playlist keeps them.
              expander.description = sharedPlaylist.description;
              expander.author = sharedPlaylist.author;
              expander.imageUrl = sharedPlaylist.imageUrl;
              expander.link = sharedPlaylist.link;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // The expander may be cancelled from onStartCommand while expand runs. That outcome takes
        // priority over any playlist it returned.
        if (expander != null && (expander.isCancelled())) {
          setStatus(CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          setStatus(EXPANDED);
          // AudioService receives the expanded playlist. The static field is replaced only below.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the static one before the broadcast, so receivers and
            // a later SAVE get the expanded version.
            Radio170926_PlaylistManager.sharedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // When saving is requested, the status moves from EXPANDED to SAVING and then to SAVED
          // or ERROR_SAVING. A saved or error broadcast follows the expanded one.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
          return;
        }
        setStatus(ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whichever playlist was last loaded or expanded. With none, savePlaylist reports
        // ERROR_SAVING.
        setStatus(SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        Playlist sharedPlaylist = Radio170926_PlaylistManager.sharedPlaylist;
        savePlaylist(sharedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, before it is queued. A cancel
    // can therefore reach work already running on the worker thread instead of waiting behind it.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // Every intent, a cancel included, still goes to super, which queues it for onHandleIntent;
    // the cancel branch there does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
