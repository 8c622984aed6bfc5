/*
 * Keeps the app's audio download cache: a map of cached items per cache file name, downloads
 * started through FileDownloader, and maps written and read by the AudioCacheSaver and
 * AudioCacheLoader services. A static registry of maps keyed by cache file name lets those
 * services and findCachedFile reach a map by name. Each instance works on one current map and its
 * currentFile. Worker results come back as local broadcasts to the inner receivers, which update
 * item status, the pending set and the foreground state, then send this service's own broadcasts
 * to the UI. Each download call raises pendingCount and enters the foreground. Completions lower
 * it through onPendingDone, which saves unsaved changes and leaves the foreground at zero.
 */
package com.mivorio.dev278432.app601131;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Read methods delegate to the current cacheMap and return a neutral default (NONE, -1, false, ""
 * or an empty item) when there is none, so callers can ask before onCreate or after onDestroy.
 */
public class AudioCacheService extends Service implements CacheSource {
    /**
     * Actions matched in onStartCommand. START_ACTION and SET_ITEM_ACTION do no work there beyond
     * bringing the service up.
     */
    public static final String SAVE_CACHE_ACTION = "com.mivorio.dev278432.app601131.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE_ACTION = "com.mivorio.dev278432.app601131.AudioCache.action.LOAD_CACHE";
    public static final String START_ACTION = "com.mivorio.dev278432.app601131.AudioCache.action.START";
    public static final String SET_ITEM_ACTION = "com.mivorio.dev278432.app601131.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD_ACTION = "com.mivorio.dev278432.app601131.AudioCache.action.DOWNLOAD";
    public static final String DELETE_ACTION = "com.mivorio.dev278432.app601131.AudioCache.action.DELETE";

    /**
     * Outgoing broadcasts go through the LocalBroadcastManager, so only receivers in this process
     * see them, all with CATEGORY_DEFAULT.
     */
    public static final String DOWNLOADED_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADED";

    public static final String DOWNLOADING_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.DOWNLOADING";
    public static final String CANCELLED_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.CANCELLED";
    public static final String ALREADY_IN_CACHE_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DELETED_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.DELETED";
    public static final String SAVED_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.SAVED";
    public static final String LOADED_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.LOADED";
    public static final String STATUS_CHANGE_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.STATUS_CHANGE";

    public static final String ERROR_BROADCAST = "com.mivorio.dev278432.app601131.AudioCache.broadcast.ERROR";

    /**
     * Intent extra keys. FROM_URI carries an item's key, which is its source uri, and TO_PATH
     * carries its local file path. MERGE_AND_DELETE is read back by the loader receiver from the
     * loader's result broadcasts, so it must keep the same value on both sides.
     */
    public static final String FROM_URI = "com.mivorio.dev278432.app601131.extra.FROM_URI";
    public static final String TO_PATH = "com.mivorio.dev278432.app601131.extra.TO_PATH";
    public static final String ERROR_MESSAGE = "com.mivorio.dev278432.app601131.extra.ERROR_MESSAGE";
    static final String FILENAME = "com.mivorio.dev278432.app601131.extra.FILENAME";
    public static final String STATUS = "com.mivorio.dev278432.app601131.extra.STATUS";
    public static final String FILE = "com.mivorio.dev278432.app601131.extra.FILE";
    public static final String OVERWRITE = "com.mivorio.dev278432.app601131.extra.OVERWRITE";
    public static final String AUTOPLAY = "com.mivorio.dev278432.app601131.extra.AUTOPLAY";
    public static final String AUTOPLAY_INTENT = "com.mivorio.dev278432.app601131.extra.AUTOPLAY_INTENT";
    private static final String ONLY_IF_CHANGED = "com.mivorio.dev278432.app601131.extra.ONLY_IF_CHANGED";
    private static final String MERGE_AND_DELETE="com.mivorio.dev278432.app601131.extra.MERGE_AND_DELETE";
    /**
     * Static registry of maps by cache file name, shared by every instance and read by the static
     * getCacheMap and findCachedFile. It is created lazily in registerCacheMap. ConcurrentHashMap
     * rejects null values, which is why registerCacheMap removes an entry instead of storing null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * loadingFile and savingFile name the file whose load or save is in flight, with "" meaning
     * none. They stop a second job for the same file and filter result broadcasts for other files.
     * onCreate resets both to "", and queuedFile is cleared whenever its loader starts.
     */
    private String loadingFile;
    private String queuedFile = "";
    private String savingFile;
    private String currentFile = "";
    /**
     * pendingCount counts download calls not yet finished, for the foreground state.
     * pendingDownloads holds the uris with a download in flight and is null rather than empty.
     */
    private int pendingCount;
    private Set<String> pendingDownloads;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder progressBuilder;
    private CacheSource.StatusListener listener;
    /**
     * Epoch millis of the last status change and the last confirmed save. Example: a change at
     * 1000 with a save at 900 means unsaved work; a SAVED result at 1200 clears it.
     */
    private long lastChanged;
    private long lastSaved;
    private static final String PREFS_NAME="AudioCacheService";

    /**
     * Reports per-item deletions done inside AudioCacheMap as a DELETED or an ERROR broadcast.
     * Every map this service adopts gets this callback.
     */
    private AudioCacheMap.DeleteCallback deleteCallback=new AudioCacheMap.DeleteCallback(){
        @Override
        public void onDeleteResult(String key,String filePath,boolean success){
            if(success){
                broadcastDeleted(key,filePath);
            }else{
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * Created at construction. onCreate replaces it only when it is null or the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

/**
 * Each status change marks the cache as changed so the next saveIfChanged writes it, broadcasts
 * the change, and forwards it to the optional external listener.
 */
private CacheSource.StatusListener statusCallback = new CacheSource.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheState state) {
        markChanged();
        broadcastStatusChange(key,state);
        if(AudioCacheService.this.listener!=null){
            AudioCacheService.this.listener.onStatusChanged(key,state);
        }
    }
};

    /**
     * With a live instance, saves directly. Otherwise it sends SAVE_CACHE_ACTION with
     * ONLY_IF_CHANGED, which starts the service if needed, so an unchanged cache is not rewritten.
     * A null context does nothing.
     */
    static void requestSave(Context context,AudioCacheService cacheService) {
        if (context != null) {

            if (cacheService != null) {
                cacheService.saveIfChanged();
            } else {
                Intent intent = new Intent(AudioCacheService.SAVE_CACHE_ACTION,null,context.getApplicationContext(),AudioCacheService.class);
                intent.putExtra(AudioCacheService.ONLY_IF_CHANGED,true);
                context.startService(intent);
            }
        }
    }

    /**
     * Writes only currentFile. startSaver ignores an empty name, so nothing is saved before a
     * current file is chosen.
     */
    private void saveIfChanged(){
        if(hasChanges()){
            startSaver(currentFile,cacheMap);
        }
    }

    // Remembers that the cache file is gone so that it is not loaded for merging again.
    private static void markNotFound(Context context,String fileName){
        // Uses the same "notfound_" key prefix that loadAndMerge reads. An empty or null name is
        // ignored.
        if(fileName!=null && fileName.length()>0){
            SharedPreferences prefs=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
            if(prefs!=null){
                SharedPreferences.Editor editor=prefs.edit();
                if(editor!=null){
                    editor.putBoolean("notfound_"+fileName,true);
                    editor.apply();
                }
            }
        }
    }

    // Registers the cache map under the file name and starts an AudioCacheSaver to persist it.
    private void startSaver(String fileName,AudioCacheMap cacheMap) {
        // Skips a save while one for the same file is still running. The saver receiver resets
        // savingFile on SAVED, CANCELLED or ERROR. The map is registered first so that getCacheMap
        // can find it under the name sent in FILENAME.
        if (fileName!=null && fileName.length() > 0 && cacheMap!=null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName,cacheMap);
            intent.putExtra(FILENAME, fileName);
            savingFile=fileName;
            // A service started this way on Android O and later must call startForeground shortly
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }

    }

    /**
     * An empty or null name is ignored; a null map unregisters the name.
     */
    public static void registerCacheMap(String fileName,AudioCacheMap cacheMap){
        if (fileName!= null && fileName.length() > 0) {
            if(cacheMaps==null){
                cacheMaps=new ConcurrentHashMap<>();
            }
            if(cacheMaps!=null){
                if(cacheMap!=null){
                    cacheMaps.put(fileName,cacheMap);
                }else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    private void switchCache(String fileName,boolean exchange){
        // With no map registered yet, a map is registered and becomes current right away (the
        // current one when exchange is set, otherwise an empty one), and the loader fills it in
        // the background. The loader's LOADED result calls this method
        // again, and that call finds the registered map.
        AudioCacheMap newMap=getCacheMap(fileName);
        if(newMap==null){
            if(!exchange || cacheMap==null){
                cacheMap=new AudioCacheMap(deleteCallback);
            }
            cacheMap.statusListener=statusCallback;
            registerCacheMap(fileName,cacheMap);
            startLoader(fileName);
        }else{
            newMap.deleteCallback=deleteCallback;
            newMap.statusListener=statusCallback;
            if(exchange && cacheMap!=null && newMap!=cacheMap){
                newMap.mergeFrom(cacheMap);
            }
            cacheMap=newMap;
        }
        // Set in both branches, so the ourDownload check in FileDownloaderReceiver uses the new
        // name at once, even while the load is still running.
        currentFile=fileName;
    }

    // Starts an AudioCacheLoader for the given cache file.
    void startLoader(String fileName) {
        // A load already running for the same file is not restarted. The loader receiver resets
        // loadingFile to "" on LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or
        // ERROR.
        if(fileName!=null && fileName.length()>0 && !fileName.equals(loadingFile)){
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra(FILENAME, fileName);
            loadingFile=fileName;
            startService(intent);
            if(fileName.equals(queuedFile)){
                queuedFile="";
            }
        }
    }

    @Override
    public int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setProgress(String key, int progress, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    /**
     * status must be non-null; its enum name is sent as a string, which receivers can turn back
     * with CacheState.valueOf.
     */
    void broadcastStatusChange(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public CacheState getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheState.NONE;
    }

    public void setStatus(String key, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * False for a null uri or when nothing is pending, since an empty set is stored as null.
     */
    boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Keeps the part after the last '/'; the last '\' is used only when there is no '/'. Examples:
     * "a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", "x/y\z" gives "y\z", and null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    public void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    // Loads the given cache file to merge it into the current cache and delete it,
    // unless it was marked as not found before.
    public void loadAndMerge(String fileName) {

        // fileName must be non-null, since length() is called on it.
        if (fileName.length() > 0) {
            boolean notFound=false;
            if(fileName.length()>0){
                SharedPreferences prefs=getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
                if(prefs!=null){
                    notFound=prefs.getBoolean("notfound_"+fileName,false);
                }
            }
            // The current file is never merged into itself. The loader result, flagged
            // MERGE_AND_DELETE, reaches mergeCache through the loader receiver.
            if(!notFound && !fileName.equals(currentFile)) {
                Intent intent=new Intent(this,AudioCacheLoader.class);
                intent.putExtra(FILENAME,fileName);
                intent.putExtra(MERGE_AND_DELETE,true);
                startService(intent);
            }
        }
    }

    // Saves the current cache and switches to the given one.
    public void setCurrent(String fileName) {
        // fileName must be non-null. The same name returns at once. With no current file yet, it
        // switches with exchange so entries gathered before any file was chosen are kept.
        // Otherwise the outgoing map is registered and saved under its own name, then a switch
        // without exchange starts the new file from its own data. With no current map, it only
        // switches.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                registerCacheMap(currentFile,cacheMap);
                saveFile(currentFile);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Uses overwrite false and no autoplay intent.
     */
    public boolean download(String uri, boolean autoPlay) {
        return download(uri, false, autoPlay, null);
    }

    /**
     * Returns true when the item is already pending, already on disk or queued, and false when
     * nothing could be started. The foreground state and pendingCount are taken before any check.
     * Each early exit gives them back through onPendingDone, while a queued download gives them
     * back when its result broadcast arrives.
     */
    public boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Ignore the request if the item is already being downloaded.
        if (isPending(uri)) {
            return true;
        }
        // The progress builder is shared, so the content text from a previous file is cleared
        // before entering the foreground.
        Notification notification = getProgressBuilder().setContentText("").build();

        pendingCount++;

        // Puts the service in the foreground under the same notification id that PROGRESS updates
        // later use.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // If overwrite is false and this has been cached, notify the receiver.
            if (!overwrite && cacheMap.isCached(uri)) {
                String file = cacheMap.getFilePath(uri);
                // A cached entry whose file is gone from disk falls through and is downloaded
                // again.
                if (new File(file).exists()) {
                    cacheMap.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();

                    intent.setAction(ALREADY_IN_CACHE_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FROM_URI, uri);
                    intent.putExtra(TO_PATH, file);
                    broadcastManager.sendBroadcast(intent);
                    onPendingDone();
                    return true;
                }
            }
            // When NetworkState does not allow a download, nothing is queued and the call ends
            // below with false.
            if (NetworkState.isAllowed()) {
                cacheMap.setStatus(uri, CacheState.QUEUED);
                String directory = cacheMap.getDirectory();
                File directoryFile = new File(directory);
                directoryFile.mkdirs();
                // The path is allocated and stored on the item before FileDownloader starts, so
                // TO_PATH reads it back from the map.
                String filePath = cacheMap.allocatePath(uri);
                cacheMap.setPath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(FROM_URI, uri);
                intent.putExtra(TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra("com.mivorio.dev278432.app601131.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AUTOPLAY,autoPlay);
                // Tags the download with the cache file current now. If the app switches files
                // before the result arrives, the receiver sees a foreign download and sends it to
                // the updater for the tagged file.
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUDIO_CACHE_FILENAME",currentFile);
                long timestamp=System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TIMESTAMP",timestamp);
                if(autoPlayIntent!=null){
                    intent.putExtra(AUTOPLAY_INTENT,autoPlayIntent);
                }
                intent.putExtra(OVERWRITE, false);
                // Sent to FileDownloader as a list of MIME types it should not accept for audio.
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev278432.app601131.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
                startService(intent);
                // Marked pending only after the downloader was started, so isPending blocks repeat
                // requests for the same uri until a result removes it.
                addPending(uri);
                return true;
            }
        }
        onPendingDone();
        return false;
    }

    void broadcastDeleted(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, key);
        intent.putExtra(TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the uri is cached with a path, and false when there is no map, the uri is
     * empty, it is not cached or NetworkState disallows. An existing file is deleted on a
     * DeleteTask, and its callback unpins the item, sets it READY and broadcasts. A missing file
     * only resets the item at once, with no broadcast.
     */
    public boolean deleteCache(final String uri) {
        if (cacheMap != null && uri != null && uri.length()>0 && NetworkState.isAllowed()) {
            if (cacheMap.isCached(uri)) {
                final String path = cacheMap.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new DeleteTask(new DeleteTask.DeleteListener() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setPinned(uri,false);
                                    cacheMap.setStatus(uri,CacheState.READY);
                                    broadcastDeleted(uri,path);
                                } else {
                                    broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,path));
                                }
                            }
                        }).execute(path);
                        return true;
                    }else{
                        cacheMap.setPinned(uri,false);
                        cacheMap.setStatus(uri,CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }


    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, uri);
        intent.putExtra(TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. Its effect arrives later as FileDownloader's
     * CANCELLED broadcast, which releases the pending entry.
     */
    public void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheState status = cacheMap.getStatus(uri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev278432.app601131.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                intent.putExtra(FROM_URI,uri);
                long timestamp=System.currentTimeMillis();
                intent.putExtra("com.mivorio.dev278432.app601131.extra.TIMESTAMP",timestamp);
                intent.putExtra("com.mivorio.dev278432.app601131.extra.AUDIO_CACHE_FILENAME",currentFile);
                startService(intent);
            }
        }
    }

    public boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public boolean contains(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    /**
     * "" when there is no current map.
     */
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * A CacheItem's fileName resolved to its path in the cache directory.
     */
    public String getCachedFilePath(String fileName) {
        return new File(AudioCacheMap.directory, fileName).getPath();
    }

    /**
     * The cached file of the uri in any registered cache, or null. AudioService plays it instead
     * of streaming the uri.
     */
    static String findCachedFile(String uri) {
        // Searches every registered cache, not only the current one. ConcurrentHashMap gives no
        // value order, so when several maps hold the uri, whichever is met first is returned. A
        // map entry whose file is missing from disk is skipped.
        if (cacheMaps != null && uri != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                String path = map.getFilePath(uri);
                if (map.isCached(uri) && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * ArraySet keeps one entry per uri, so a second DOWNLOADING broadcast for the same uri adds
     * nothing.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Resets to null when it empties, which keeps isPending's null check the single test for
     * "nothing pending".
     */
    void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME,fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error without message; FILE is "" because no item is known.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE,"");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key,String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE,message);
        intent.putExtra(FILE,key);
        broadcastManager.sendBroadcast(intent);
    }

    void markChanged() {
        lastChanged = System.currentTimeMillis();
    }
    private void markSaved(){
        lastSaved=System.currentTimeMillis();
    }

    private boolean hasChanges(){
        return lastChanged>lastSaved;
    }

    // Merges the current cache into the loaded one, makes that the current cache
    // and deletes the loaded cache file.
    private boolean mergeCache(String file){
        if(file!=null && file.length()>0 && !file.equals(currentFile)){
            AudioCacheMap map=getCacheMap(file);
            if(map!=null){
                if(map!=null){
                    map.deleteCallback=deleteCallback;
                    map.statusListener=statusCallback;
                    // The current entries go into the loaded map, so both sets survive in the map
                    // that becomes current.
                    if(map!=cacheMap){
                        if(cacheMap!=null){
                            map.mergeFrom(cacheMap);
                        }
                    }
                    cacheMap=map;
                    // The merged map is registered under currentFile, so the next save writes the
                    // combined data to the current file's name.
                    registerCacheMap(currentFile,cacheMap);
                }
                // The merged file is looked up in the app's private files directory and deleted in
                // the background. The result of the deletion is ignored.
                File cache=getFileStreamPath(file);
                String cachePath=cache.getAbsolutePath();
                if(cache.exists()){
                    new DeleteTask(new DeleteTask.DeleteListener(){
                        @Override
                        public void onDeleted(boolean success){

                        }
                    }).execute(cachePath);
                }
                // Marks the file so later loadAndMerge calls do not load it again, then drops its
                // registry entry so findCachedFile does not search it twice.
                markNotFound(this,file);

                if(file!=null && file.length()>0 && cacheMaps!=null){
                    cacheMaps.remove(file);
                }
                return true;
            }
        }
        return false;
    }

    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }


    /**
     * Built once and reused, so the foreground notification and later PROGRESS updates change one
     * builder. The "audio_cache" channel it names is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getProgressBuilder() {
        if (progressBuilder == null) {
            progressBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return progressBuilder;
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        } else {
            return null;
        }
    }

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through ServiceBinder and can call it directly, for
        // example to pass it to requestSave.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * broadcastManager is set first because the receivers below are registered with it.
     * AudioCacheMap.directory is static, so every map, including those used by other services,
     * resolves file paths under the external "audio_cache" folder.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.context = getApplicationContext();
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This one is low importance,
        // without lights, vibration, badge or lock screen display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps a map that was already set, and replaces only a missing one or the shared EMPTY
        // map, which must not get this service's listener.
        if(cacheMap==null || cacheMap==AudioCacheMap.EMPTY){
            cacheMap=new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener=statusCallback;
        // Each receiver is registered once and unregistered in onDestroy. Registering the saver
        // and loader receivers also resets savingFile and loadingFile, so no stale job blocks a
        // new one.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if(saverReceiver==null){
            IntentFilter filter=new IntentFilter("com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if(saverReceiver!=null){
                broadcastManager.registerReceiver(saverReceiver,filter);
                savingFile="";
            }
        }
        if(loaderReceiver==null){
            IntentFilter filter=new IntentFilter("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null){
                broadcastManager.registerReceiver(loaderReceiver,filter);
                loadingFile="";
            }
        }
        if(updaterReceiver==null){
            IntentFilter filter=new IntentFilter("com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null){
                broadcastManager.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null. START_NOT_STICKY below means the system does
        // not restart the service with a null intent.
        String action=intent.getAction();
        if(action.equals(START_ACTION)){

        }else if(action.equals(AudioCacheService.SAVE_CACHE_ACTION)){
            // Without a name the current file is used. If that is empty too, startSaver gets ""
            // and does nothing.
            String fileName=intent.getStringExtra(FILENAME);
            if(fileName==null || fileName.length()==0){
                if(currentFile!=null && currentFile.length()>0){
                    fileName=currentFile;
                }
            }
            // requestSave sets ONLY_IF_CHANGED, so a service started just to save skips an
            // unchanged cache.
            if(intent.getBooleanExtra(ONLY_IF_CHANGED,false)){
                if(hasChanges()){
                    saveFile(fileName);
                }
            }else{
                saveFile(fileName);
            }
        }else if(action.equals(LOAD_CACHE_ACTION)){
            String fileName=intent.getStringExtra(FILENAME);
            if(fileName==null || fileName.length()==0){
                if(currentFile!=null && currentFile.length()>0){
                    fileName=currentFile;
                }
            }
            // Same fallback as for saving; an empty name is ignored by startLoader.
            startLoader(fileName);
        }else if(action.equals(AudioCacheService.SET_ITEM_ACTION)){

        }else if(action.equals(DOWNLOAD_ACTION)){
            String uri=intent.getStringExtra(FROM_URI);
            boolean overwrite=intent.getBooleanExtra(OVERWRITE,false);
            boolean autoPlay=intent.getBooleanExtra(AUTOPLAY,false);
            PendingIntent autoPlayIntent=intent.getParcelableExtra(AUTOPLAY_INTENT);
            download(uri,overwrite,autoPlay,autoPlayIntent);
        }else if(action.equals(AudioCacheService.DELETE_ACTION)){
            deleteCache(intent.getStringExtra(FROM_URI));
        }
        // The service is not recreated after being killed unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so that save's SAVED result no longer
     * reaches this instance. The map stays in the static registry, so its callbacks are cleared to
     * stop it calling back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if(fileDownloaderReceiver!=null){
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver=null;
        }
        if(saverReceiver!=null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile="";
        }
        if(loaderReceiver!=null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }
        if(updaterReceiver!=null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        saveIfChanged();
        if(cacheMap!=null){
            cacheMap.statusListener=null;
            cacheMap.deleteCallback=null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    /**
     * ourDownload is true when the download was tagged with the current cache file. Other
     * downloads are still applied when the current map holds the uri, and completed ones are also
     * passed to the updater for their own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName=intent.getStringExtra("com.mivorio.dev278432.app601131.extra.AUDIO_CACHE_FILENAME");
            boolean ourDownload=(cacheFileName!=null && cacheFileName.equals(currentFile));
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if(ourDownload || cacheMap.contains(fromUri)){
                    String toPath = intent.getStringExtra(TO_PATH);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    // Records the uri as pending even when another instance or cache started the
                    // download, so a later result can release it.
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(DOWNLOADING_BROADCAST);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(FROM_URI, fromUri);
                    downloadingIntent.putExtra(TO_PATH, toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // DOWNLOADED is handled in a separate if, but no action matches both this and
            // DOWNLOADING.
            if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if(ourDownload || cacheMap.contains(fromUri)){
                    String toPath = intent.getStringExtra(TO_PATH);
                    // A finished download is pinned before its status changes, so status listeners
                    // already see it pinned.
                    cacheMap.setPinned(fromUri,true);
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                    if(intent.getBooleanExtra(AUTOPLAY,false)){
                        PendingIntent pendingIntent=intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if(pendingIntent!=null){
                            try{
                                pendingIntent.send();
                            }catch(PendingIntent.CanceledException e){

                            }
                        }
                    }
                    // done is computed before removePending, because removePending clears the
                    // entry that isPending checks.
                    boolean done=ourDownload || isPending(fromUri);
                        removePending(fromUri);
                    broadcastDownloaded(fromUri,toPath);
                        if(done){
                            onPendingDone();
                        }
                    }
                    // A download tagged with another cache file goes to AudioCacheUpdater for that
                    // file, even when the current map was updated above. startUpdater ignores an
                    // empty or null tag.
                    if(!ourDownload){
                        String filePath = intent.getStringExtra(TO_PATH);
                        AudioCacheService.this.startUpdater(cacheFileName,fromUri,filePath,intent);
                    }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if(ourDownload || cacheMap.contains(fromUri)){
                        // Byte counts are cast to int for setProgress; totals above
                        // Integer.MAX_VALUE do not fit the casts.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev278432.app601131.extra.TOTAL_BYTES", 0);
                    String fileName = intent.getStringExtra(TO_PATH);
                    if (fileName != null) {
                        fileName = baseName(fileName);
                    } else {
                        fileName = "";
                    }
                        // Reuses the foreground notification id, so progress replaces the
                        // notification instead of adding one.
                        Notification notification = getProgressBuilder().setContentText(fileName).setProgress(
                                (int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.ERROR".equals(action)) {
                // Notify the listener that the download failed
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if(ourDownload || cacheMap.contains(fromUri)){
                        cacheMap.setStatus(fromUri,CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(ERROR_MESSAGE);
                    // An error with a message is sent with FROM_URI; without one, broadcastError
                    // sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ERROR_BROADCAST);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(FROM_URI, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (ourDownload || isPending(fromUri)) {
                            removePending(fromUri);
                            onPendingDone();
                    }
                }else if (isPending(fromUri)) {
                    removePending(fromUri);
                    onPendingDone();
                }
                }
            } else if ("com.mivorio.dev278432.app601131.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // Sets CANCELLED and releases the pending slot before telling listeners.
                    if(ourDownload || cacheMap.contains(fromUri)){
                    cacheMap.setStatus(fromUri,CacheState.CANCELLED);
                        boolean done=(ourDownload || isPending(fromUri));
                    if (done) {
                            removePending(fromUri);
                            onPendingDone();
                    }
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction(CANCELLED_BROADCAST);
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cancelledIntent.putExtra(FROM_URI, fromUri);
                    broadcastManager.sendBroadcast(cancelledIntent);
                }else if (isPending(fromUri)) {
                    removePending(fromUri);
                    onPendingDone();
                }
            }
            }
        }

    }

    /**
     * Used for cancelled loads and saves, keyed by cache file name, unlike the download CANCELLED
     * broadcast, which uses FROM_URI.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME,fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // Leaves the foreground state once no download is left.
    private void onPendingDone(){
        // Clamped at zero so results for downloads this instance did not count cannot push it
        // negative. At zero, unsaved changes are saved before the foreground notification is
        // removed.
        pendingCount--;
        if (pendingCount <= 0) {
            pendingCount = 0;
           saveIfChanged();
            stopForeground(true);
        }
    }

    // Hands a download made for another cache file to the AudioCacheUpdater.
    void startUpdater(String cacheKey,String fromUri,String filePath,Intent intent){
        // All three values must be non-empty, or nothing is started.
        if(cacheKey!=null && cacheKey.length()>0 && fromUri!=null && fromUri.length()>0
                && filePath!=null && filePath.length()>0){
            Intent updaterIntent=new Intent("com.mivorio.dev278432.app601131.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,getApplicationContext(),AudioCacheUpdater.class);
            if(intent!=null){
                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT among them, so the
                // updater receiver can read autoplay back from the SAVED result. The explicit
                // extras below then set the target cache, key and path.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev278432.app601131.extra.AUDIO_CACHE_FILENAME",cacheKey);
            updaterIntent.putExtra("com.mivorio.dev278432.app601131.extra.KEY",fromUri);
            updaterIntent.putExtra("com.mivorio.dev278432.app601131.extra.PATH",filePath);
            ContextCompat.startForegroundService(this,updaterIntent);
      }
    }

    /**
     * Handles results for downloads written into another cache file. SAVED runs autoplay and
     * broadcasts DOWNLOADED. All three results release a pending entry when there is one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                String key=intent.getStringExtra("com.mivorio.dev278432.app601131.extra.KEY");
                if(key!=null && key.length()>0){
                    String path=intent.getStringExtra("com.mivorio.dev278432.app601131.extra.PATH");
                if(intent.getBooleanExtra(AUTOPLAY,false)){
                    PendingIntent pendingIntent=intent.getParcelableExtra(AUTOPLAY_INTENT);
                    if(pendingIntent!=null){
                        try{
                            pendingIntent.send();
                        }catch(PendingIntent.CanceledException e){

                        }
                    }
                }
                // Only a pending key releases a foreground slot. DOWNLOADED is broadcast in both
                // branches.
                if(isPending(key)){
                    removePending(key);
                    broadcastDownloaded(key,path);
                    onPendingDone();
                }else {
                    broadcastDownloaded(key, path);
                }
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                String key=intent.getStringExtra("com.mivorio.dev278432.app601131.extra.KEY");
                if(key!=null && key.length()>0){
                        if(isPending(key)){
                            removePending(key);
                            onPendingDone();
                        }
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                String key=intent.getStringExtra("com.mivorio.dev278432.app601131.extra.KEY");
                if(key!=null && key.length()>0){
                    if(isPending(key)){
                        removePending(key);
                            onPendingDone();
                    }
                }
            }
        }
    }

    /**
     * Non-merge results act only for loadingFile or currentFile. Merge results go to mergeCache or
     * markNotFound, and their errors are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.LOADED".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                if(fileName!=null && fileName.length()>0){
                    // A merged load marks the cache changed so the combined map gets saved later.
                    if(intent.getBooleanExtra(MERGE_AND_DELETE,false)){
                        if(mergeCache(fileName)){
                        markChanged();
                        broadcastLoaded(fileName);
                    }
                    }else {
                        // Only a load for the still-current file is adopted; switchCache with
                        // exchange merges the entries gathered during loading into the loaded map.
                        if (fileName.equals(currentFile)) {
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            markChanged();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                if(fileName!=null && fileName.equals(loadingFile)){
                    broadcastCancelled(fileName);
                    loadingFile="";
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                // A missing merge file is remembered so loadAndMerge stops asking for it.
                if(intent.getBooleanExtra(MERGE_AND_DELETE,false)){
                    markNotFound(AudioCacheService.this,fileName);
                }else if(fileName!=null && fileName.equals(loadingFile)){
                    broadcastError();
                    loadingFile="";
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast.ERROR".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                // Merge loads fail silently; only a failed load of loadingFile is reported.
                if(!intent.getBooleanExtra(MERGE_AND_DELETE,false)
                        && fileName!=null && fileName.equals(loadingFile)){
                    broadcastError();
                    loadingFile="";
                }
            }
        }
    }

    /**
     * Acts only on results for savingFile. Each of the three ends the save and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context,Intent intent){
            String action=intent.getAction();
            if("com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                if(fileName!=null && fileName.equals(savingFile)){
                    // Only a successful save updates lastSaved, so after a cancelled or failed
                    // save hasChanges stays true and the next saveIfChanged tries again.
                    markSaved();
                    broadcastSaved(fileName);
                    savingFile="";
                    if(queuedFile!=null && queuedFile.length()>0){
                        startLoader(queuedFile);
                        queuedFile="";
                    }
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                if(fileName!=null && fileName.equals(savingFile)){
                    broadcastCancelled(fileName);
                    savingFile="";
                    if(queuedFile!=null && queuedFile.length()>0){
                        startLoader(queuedFile);
                        queuedFile="";
                    }
                }
            }else if("com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String fileName=intent.getStringExtra(FILENAME);
                if(fileName!=null && fileName.equals(savingFile)){
                    broadcastError();
                    savingFile="";
                    if(queuedFile!=null && queuedFile.length()>0){
                        startLoader(queuedFile);
                        queuedFile="";
                    }
                }
            }
        }
    }

    /**
     * Sent after a save of fileName completes.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME,fileName);
        broadcastManager.sendBroadcast(intent);
    }

}
