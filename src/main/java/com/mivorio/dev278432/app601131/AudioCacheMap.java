package com.mivorio.dev278432.app601131;

import android.webkit.URLUtil;

import com.mivorio.dev278432.app601131.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track uri. The cached files themselves lie in
 * one directory; an entry keeps only its file's name. AudioCacheLoader and AudioCacheSaver read
 * and write the map as the cache file.
 */
public class AudioCacheMap {
    /** A shared map with no entries; no listener is ever attached to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where the cached files lie; AudioCacheService sets it in onCreate. */
    static String directory = "";

    public interface DeleteCallback {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    public DeleteCallback deleteCallback;
    public CacheSource.StatusListener statusListener;
    final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** Never null: a key the map lacks gives an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True whenever the uri is cached, even if no file path is stored. */
    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Tells the status listener when the state changes. */
    public void setStatus(String key, CacheState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            CacheSource.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public int getProgress(String key) {
        return getItem(key).progress;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public void setPinned(String key, boolean pinned) {
        entry(key).downloaded = pinned;
    }

    /** The path of the key's cached file, "" when it has none. */
    public String getFilePath(String key) {
        String name = getItem(key).fileName;
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the cache directory for the uri's file, named after the uri. */
    public String allocatePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public void setPath(String key, String path) {
        entry(key).fileName = new File(path).getName();
    }

    /** Brings in the other map's entries; they replace this map's entries of the same keys. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        items.putAll(other.copy());
    }

    synchronized Map<String, CacheItem> copy() {
        return new HashMap<>(items);
    }
}
