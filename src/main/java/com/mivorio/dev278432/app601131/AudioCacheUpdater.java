package com.mivorio.dev278432.app601131;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: marks KEY downloaded at
 * PATH in that file and saves it, then broadcasts SAVED (with the request's extras) or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String EXTRA = "com.mivorio.dev278432.app601131.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String action = "com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            write(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.mivorio.dev278432.app601131.AudioCacheUpdater.broadcast.ERROR";
        }
        broadcast(action, intent);
    }
}
