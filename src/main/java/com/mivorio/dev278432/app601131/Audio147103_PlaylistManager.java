/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to other components through local broadcasts. Each step writes a
 * PlaylistStatus both to the volatile status field and to SharedPreferences, so the static
 * getStatus helpers can read the current state from any context, even after the service has
 * stopped. The last loaded or expanded playlist is kept in a static field that outlives the
 * service instance. Expand and save both work from that field, so a load or expand must have
 * succeeded first. Cancel requests are handled in onStartCommand on the main thread; they mark the
 * current loader and expander cancelled, and the worker thread checks for that after loading and
 * after expanding.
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

public class Audio147103_PlaylistManager extends IntentService
{
   /**
    * Mirrors the last status passed to setStatus; broadcastError and broadcastPlaylistNotLoaded
    * read it, while other components read the persisted copy through getStatus.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Written on the main thread by a cancel request and read on the worker thread, hence volatile;
    * once set it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Loader for the current load or save; a new one replaces it for each, and onStartCommand or
    * onDestroy may cancel it from another thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Expander for the current expand; it stays set afterwards, so the load branch also checks it
    * for a cancel.
    */
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;

   /**
    * Static so it survives between service instances and getLoadedPlaylist works without a running
    * service; it is replaced only when a load or expand succeeds, just before the broadcast goes
    * out.
    */
   private static Playlist loadedPlaylist;

   /**
    * Reads the persisted status, so it answers from any component even when the service is not
    * running; the last written status stays until the next request changes it.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as both loading and saving, so isLoadingOrExpanding and
    * isSavingOrExpanding are both true during an expand.
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   static void setLoadedPlaylist(Playlist loadedPlaylist)
   {
      Audio147103_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }

   /**
    * Returns UNKNOWN when nothing has been written yet; otherwise the stored string must be a
    * PlaylistStatus constant name, as setStatus writes it, since valueOf throws on any other
    * value.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = context.getSharedPreferences(getPrefsKey(), MODE_PRIVATE);
      if(preferences != null && preferences.contains(getPrefsStatusKey()))
      {
         String statusName = preferences.getString(getPrefsStatusKey(), PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusName);
      }
      return status;
   }

   /**
    * Updates the field first, then writes the name synchronously with commit, so the persisted
    * status already matches when the broadcast that usually follows is sent.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;
      SharedPreferences preferences = getSharedPreferences(getPrefsKey(), MODE_PRIVATE);
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putString(getPrefsStatusKey(), newStatus.name());
            editor.commit();
         }
      }
   }

   private static String getPrefsKey()
   {
      return "com.mivorio.dev278432.app601131.Audio147103.PlaylistManager";
   }

   private static String getPrefsStatusKey()
   {
      return "STATUS";
   }

   /**
    * Shared prefix for the action and broadcast names below, keeping each name unique to this
    * service.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev278432.app601131.Audio147103.PlaylistManager.";
   }

   public Audio147103_PlaylistManager()
   {
      super("Audio147103_PlaylistManager");
   }

   /**
    * The broadcast manager must be ready before onHandleIntent calls any broadcast helper, and
    * IntentService runs onCreate before handling intents.
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order. LOAD and SAVE each end with
    * one broadcast; EXPAND ends with one broadcast, and when it saves afterwards it sends a second
    * one for the save.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(LOAD_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // With no extra the limit is one day. createLoadIntent always sends 0,
            // which accepts a playlist of any age.
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                  DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if(filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
               // Any of three signals counts as a cancel: the flag set in onStartCommand, the
               // loader's own state, or the expander left from an earlier expand on this instance.
               final boolean wasCancelled = cancelled ||
                     (loader != null && loader.isCancelled()) ||
                     (expander != null && expander.isCancelled());

               // A cancel takes precedence over a playlist that was read; that playlist is then
               // neither broadcast nor stored in loadedPlaylist.
               if(wasCancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if(newPlaylist != null)
               {
                  broadcastPlaylistLoaded(newPlaylist, filename);
               }
               else
               {
                  // Null with no cancel means loadPlaylist left FRESH, STALE, NOT_FOUND or
                  // ERROR_LOADING. That status goes out in STATUS_EXTRA.
                  broadcastPlaylistNotLoaded(filename);
               }

            }
         }
         else if(EXPAND_ACTION.equals(action))
         {
            // Builds a new playlist from the loaded one plus tracks from four string-array
            // resources whose ids come from the extras.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist existingPlaylist = loadedPlaylist;
            String existingId = null;
            // Without a loaded playlist there is nothing to expand, so it fails with
            // ERROR_EXPANDING and sends neither a filename nor an id.
            if(existingPlaylist != null)
            {
               existingId = existingPlaylist.id;
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Saving needs the extra set to true and a filename that is not empty; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING after the expanded
            // broadcast.
            boolean save = !"".equals(filename) && intent.getBooleanExtra(
                  SAVE_AFTER_EXPANDING_EXTRA, false);

            Playlist expanded = null;
            // A cancel that arrived before this point skips the resource reads entirely.
            if(cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, existingId);
               return;
            }
            else
            {
               if(existingPlaylist != null)
               {
                  Resources res = getResources();
                  if(res != null)
                  {
                     // The id and name go through the constructor and the descriptive fields are
                     // copied below, so the result carries the existing playlist's id, name,
                     // description, author, link and image URL alongside the resource tracks.
                     expander = new Playlist.PlaylistExpander(existingPlaylist.id,
                           existingPlaylist.name);
                     if(expander != null)
                     {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = existingPlaylist.description;
                        expander.author = existingPlaylist.author;
                        expander.link = existingPlaylist.link;
                        expander.imageUrl = existingPlaylist.imageUrl;
                        Playlist.PlaylistExpander playlistExpander = expander.expand(files,titles,descriptions,trackTypes);
                        expanded = playlistExpander.build();
                     }
                  }
               }
            }

            // Checked after expand returns, so a cancel during the expansion discards its result.
            if(expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, existingId);
            }
            else if(expanded != null)
            {
               // AudioService is told before the broadcast, and the broadcast helper stores the
               // result in loadedPlaylist, so receivers and any later SAVE see the expanded
               // playlist.
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expanded);
               broadcastPlaylistExpanded(expanded);
               if(save)
               {
                  // Runs on this same worker thread after the expanded broadcast, so the status
                  // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                  savePlaylist(expanded, filename);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, existingId);
            }
         }
         else if(SAVE_ACTION.equals(action))
         {
            // Saves whatever is in loadedPlaylist at this moment; if nothing is loaded,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
         }
         else if(CANCEL_ACTION.equals(action))
         {
            // Not currently used. onStartCommand is used instead.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if(CANCEL_ACTION.equals(action))
         {
            // Handled here on the main thread, ahead of the
            // requests queued for onHandleIntent.
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // Ending the service makes onDestroy run, which again cancels any loader or expander
            // still pending or running.
            stopSelf();
         }
      }
      // The cancel intent is still handed to IntentService, which queues it for onHandleIntent,
      // where the CANCEL branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING, the loader is left alone so that shutting down does not cancel
      // a save in progress; loads and expands are cancelled.
      if(status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * The status name tells receivers which step failed or was cancelled; filename and playlist id
    * are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ERROR_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(STATUS_EXTRA, status.name());
      if(filename != null)
      {
         intent.putExtra(FILENAME_EXTRA, filename);
      }
      if(playlistId != null)
      {
         intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Opens the file for its timestamp and reads the whole playlist only if it is fresh enough. The
    * result is the playlist with status FRESH, or null with STALE, NOT_FOUND or ERROR_LOADING, or
    * with LOADING left unchanged when the header read was cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      if(loader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled header read returns null and leaves the status at LOADING; a failed one
            // sets ERROR_LOADING.
            boolean wasCancelled = loader.isCancelled() || loader.hasFailed();
            if (!wasCancelled)
            {
               long loadTimestamp = loader.timestamp;
               long age = now - loadTimestamp;
               // Example: under the one-day default of 86,400,000 ms, a file stamped two hours ago
               // has age 7,200,000 and loads as FRESH, while one stamped 25 hours ago is STALE; a
               // future stamp gives a negative age, which is STALE unless the limit is zero or
               // less.
               if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
               {
                  playlist = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (loader.hasFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch(FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // give NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching
    * storage. Otherwise it replaces the loader field with one that wraps the playlist, which
    * onDestroy skips while the status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if(playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
         {
            return;
         }
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(FILENAME_EXTRA, filename);
            broadcastManager.sendBroadcast(intent);
         }
         catch(IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * Stores the playlist in loadedPlaylist before sending, so a receiver that calls
    * getLoadedPlaylist gets this one.
    */
   private void broadcastPlaylistLoaded(Playlist newPlaylist, String filename)
   {
      if(newPlaylist != null)
      {
         Intent intent = new Intent();
         intent.setAction(PLAYLIST_LOADED_BROADCAST);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         setLoadedPlaylist(newPlaylist);
         intent.putExtra(FILENAME_EXTRA, filename);
         intent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   /**
    * Carries the status that loadPlaylist left, so receivers can tell STALE from NOT_FOUND or
    * ERROR_LOADING.
    */
   private void broadcastPlaylistNotLoaded(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(STATUS_EXTRA, status.name());
      intent.putExtra(FILENAME_EXTRA, filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Like the loaded broadcast, it replaces loadedPlaylist before sending and includes only the
    * playlist id.
    */
   private void broadcastPlaylistExpanded(Playlist newPlaylist)
   {
      if(newPlaylist != null)
      {
         Intent intent = new Intent();
         intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         setLoadedPlaylist(newPlaylist);
         intent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
         broadcastManager.sendBroadcast(intent);
      }
   }

   /**
    * Action and broadcast names are built on getActionPrefix, while extras use their own fixed
    * prefix; the package-private names can be used from elsewhere in the package.
    */
   private static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
   static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
   static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";
   static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";
   private static final String FILENAME_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILENAME";
   private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.PLAYLIST_ID";
   static final String FILES_RES_ID_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.FILES_RES_ID";
   static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TITLES_RES_ID";
   static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String STATUS_EXTRA = "com.mivorio.dev278432.app601131.PlaylistManager.extra.STATUS";
   private static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
   private static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
   private static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
   private static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

   /**
    * Builds an explicit intent aimed at this service, so starting it queues a LOAD for the given
    * file.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(LOAD_ACTION, null, context,
            Audio147103_PlaylistManager.class);
      intent.putExtra(FILENAME_EXTRA, filename);
      long maxAgeMillisecs = 0;
      intent.putExtra(MAX_AGE_MILLISECS_EXTRA,
            maxAgeMillisecs);
      return intent;
   }
}
