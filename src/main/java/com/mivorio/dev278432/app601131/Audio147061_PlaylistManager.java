/*
 * Background service that loads a playlist from a file, expands the cached playlist with track
 * data from string-array resources and saves it back. It reports each outcome as a local
 * broadcast. IntentService runs onHandleIntent on its worker thread for LOAD, EXPAND and SAVE, one
 * intent at a time. onStartCommand runs on the main thread and acts on CANCEL at once, setting the
 * volatile flag and cancelling any loader or expander in flight. Every status change goes through
 * setStatus, which mirrors it into a private SharedPreferences file that the static helpers read.
 * EXPAND and SAVE work on the static currentPlaylist, so a LOAD or setCurrentPlaylist call must
 * come first.
 */
package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio147061_PlaylistManager extends IntentService {

   /**
    * Prefix (a Java package) for all audio player-related intents messages.
    */
   private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev278432.app601131.Audio147061.PlaylistManager.";

   /**
    * Prefix for all intent extras.
    */
   private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev278432.app601131.PlaylistManager.";

   // Internal-only intent actions
   private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

   // Broadcast intent actions
   private static final String ACTION_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   /**
    * Sent for every failure or cancellation, carrying the current status name and, when known, the
    * filename or playlist id.
    */
   private static final String ACTION_PLAYLIST_ERROR = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

   private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.STATUS";
   private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.PLAYLIST_ID";

   private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
   /**
    * Zero or less turns off the staleness check in loadPlaylist; createLoadIntent sends 0, while
    * an intent without this extra gets one day.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

   /**
    * The four ids name parallel string arrays used by EXPAND; each must be a valid array resource,
    * and each defaults to 0 when absent.
    */
   private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   /**
    * Ignored when the filename extra is the empty string; a missing filename still reaches
    * savePlaylist, which then reports ERROR_SAVING.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

   private static final String PLAYLIST_MANAGER_PREF_PREFIX = "com.mivorio.dev278432.app601131.";
   /**
    * Name of the preferences file where setStatus stores the status enum's name under PREF_STATUS.
    */
   private static final String PLAYLIST_MANAGER_PREFERENCES = PLAYLIST_MANAGER_PREF_PREFIX + "Audio147061" + ".PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

   /**
    * Static, so it outlives a single service instance and is shared with the static accessors used
    * by other components.
    */
   private static Playlist currentPlaylist;

   private LocalBroadcastManager broadcaster;

   /**
    * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set by a CANCEL intent on the main thread and checked by LOAD and EXPAND after their work is
    * done.
    */
   private volatile boolean cancelled;
   /**
    * The loader or expander in use is kept in a field so that the main thread can cancel it while
    * the worker runs.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;

   public Audio147061_PlaylistManager() {
      super("Audio147061_PlaylistManager");
   }

   /**
    * Builds an explicit LOAD intent whose max age of 0 accepts the file however old it is.
    */
   static Intent createLoadIntent(Context ctx, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio147061_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Runs on the worker thread and returns the parsed playlist after setting FRESH. Otherwise it
    * returns null, having set NOT_FOUND, STALE or ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist loadedPlaylist = null;

      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null) {
         try {
            // The time is taken before opening, so the time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A cancel returns null without changing the status, so the caller's LOADING status
            // stays in place; a failure sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
               if (playlistLoader.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return loadedPlaylist;
            }
            long playlistAge = now - playlistLoader.timestamp;
            // A negative age, meaning the timestamp lies in the future, also counts as stale.
            // Example: with a one-day maximum, a file saved 25 hours ago is past 86,400,000 ms and
            // returns null before any tracks are read.
            if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            loadedPlaylist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only after FRESH has been stored.
            AudioService.onPlaylistLoaded(loadedPlaylist);
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return loadedPlaylist;
   }

   /**
    * Reads the status mirrored by setStatus and gives UNKNOWN when none has been stored; valueOf
    * throws if the stored text is not a PlaylistStatus name.
    */
   static PlaylistStatus getStatus(ContextWrapper ctx) {
      PlaylistStatus curStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS)) {
         curStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return curStatus;
   }

   public static String getActionPrefix() {
      return PLAYLIST_MANAGER_ACTION_PREFIX;
   }

   /**
    * Lets other components seed the cached playlist that EXPAND and SAVE operate on.
    */
   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audio147061_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * A null playlist or a null or empty filename reports ERROR_SAVING without writing anything. A
    * successful write sets SAVED and broadcasts PLAYLIST_SAVED, and an IOException ends in the
    * same error report as bad input.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         // Report the saving error
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // Replacing the loader field exposes this saver to onDestroy, which leaves it running while
      // the status is SAVING.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
         return;
      }
      try {
         playlistLoader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);

         // Notify the UI that playlist has been saved
         Intent localIntent = new Intent();
         localIntent.setAction(ACTION_PLAYLIST_SAVED);
         localIntent.addCategory(Intent.CATEGORY_DEFAULT);
         localIntent.putExtra(EXTRA_FILENAME, filename);
         broadcaster.sendBroadcast(localIntent);

         // Returning here skips the error report below.
         return;
      } catch (IOException e) {
         e.printStackTrace();
      }

      // Report the saving error
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Updates the in-memory field first, then commits synchronously, so a status read from another
    * component right afterwards sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_STATUS, newStatus.name());
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_PLAYLIST_ERROR);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status field as it stands, so callers must call setStatus before this.
      localIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         localIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcaster.sendBroadcast(localIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers read the persisted status, so they report the last state written even after the
    * service has stopped.
    */
   static boolean isExpanding(ContextWrapper ctx) {
      return getStatus(ctx) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus curStatus = getStatus(ctx);
      return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper ctx) {
      PlaylistStatus curStatus = getStatus(ctx);
      return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast depends on this, so intents can be handled only after onCreate has run.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Saves in progress are not interrupted; a loader or expander that is running or pending is
    * cancelled.
    */
   @Override
   public void onDestroy() {
      // Stop loading before the service is destroyed
        if (status != PlaylistStatus.SAVING) {
           if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
              playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
           playlistExpander.cancel();
        }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so observers see activity at once;
            // it is replaced on every path below.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
               // Cancel loading and broadcast an error
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Don't broadcast results if cancelled or if the loader has been terminated
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (loadedPlaylist != null) {
               if (loadedPlaylist != null) {
                  // Notify the UI that playlist has been loaded
                  Intent localIntent = new Intent();
                  localIntent.setAction(ACTION_PLAYLIST_LOADED);
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The cache is updated before the broadcast, so receivers calling
                  // getCurrentPlaylist get the new playlist.
                  currentPlaylist = loadedPlaylist;
                  localIntent.putExtra(EXTRA_FILENAME, filename);
                  localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                  broadcaster.sendBroadcast(localIntent);
               }
            } else {
               // Notify the UI that playlist has not been loaded
               Intent localIntent = new Intent();
               localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
               localIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status tells receivers why nothing was loaded, normally NOT_FOUND, STALE or
               // ERROR_LOADING.
               localIntent.putExtra(EXTRA_STATUS, status.name());
               localIntent.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast(localIntent);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist loadedPlaylist = null;
            // The static field is read once, so the whole expansion works on one snapshot.
            Playlist existingPlaylist = currentPlaylist;

            // Expand the cached playlist, if there is one
            if (existingPlaylist != null) {
               String playlistId = existingPlaylist.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               boolean savePlaylist = !"".equals(filename)
                       && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, existingPlaylist.id);
                  return;
               } else if (existingPlaylist != null) {
                  Resources res = getResources();
                  if (res != null) {
                     // The expander starts from the cached playlist's id and name, and the
                     // remaining metadata is copied in next.
                     playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
                     if (playlistExpander != null) {
                        String[] trackInfoFiles, trackInfoTitles, trackInfoDescriptions, trackInfoTypes;
                        trackInfoFiles = res.getStringArray(filesResId);
                        trackInfoTitles = res.getStringArray(titlesResId);
                        trackInfoDescriptions = res.getStringArray(descriptionsResId);
                        trackInfoTypes = res.getStringArray(trackTypesResId);

                        // Set the final variables used by the expander
                        playlistExpander.description = existingPlaylist.description;
                        playlistExpander.imageUrl = existingPlaylist.imageUrl;
                        playlistExpander.author = existingPlaylist.author;
                        playlistExpander.link = existingPlaylist.link;

                        // The four arrays are read from resources and passed in together as
                        // parallel track data.
                        loadedPlaylist = playlistExpander
                                .expand(trackInfoFiles, trackInfoTitles, trackInfoDescriptions, trackInfoTypes)
                                .build();
                     }
                  }
               }

               // Don't broadcast results if cancelled
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }

               if (loadedPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService is told before the UI broadcast and before any save.
                  AudioService.onPlaylistExpanded(loadedPlaylist);

                  if (loadedPlaylist != null) {
                     // Notify the UI that playlist has been expanded
                     Intent localIntent = new Intent();
                     localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                     localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = loadedPlaylist;
                     localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                     broadcaster.sendBroadcast(localIntent);
                  }

                  // Execute post-expand tasks
                  if (savePlaylist) {
                     savePlaylist(loadedPlaylist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            } else {
               // Reached when no playlist is cached, so there is nothing to expand.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null cached playlist ends in the ERROR_SAVING report inside savePlaylist.
            savePlaylist(currentPlaylist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
