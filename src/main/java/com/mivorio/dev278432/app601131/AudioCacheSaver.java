/*
 * Saves the cache map registered under a file name to that app-private file as JSON, then reports
 * the outcome by local broadcast. onHandleIntent gets the map from AudioCacheService.getCacheMap,
 * passes it to write, and sends BROADCAST plus SAVED or ERROR. The broadcast carries the request's
 * extras so receivers can match the file name. On Android O and later, onCreate moves the service
 * into the foreground with a notification.
 */
package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the AudioCacheMap registered under a cache file's name to that file (JSON, in the app's
 * files) and broadcasts SAVED or ERROR with the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST = "com.mivorio.dev278432.app601131.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets subclasses such as AudioCacheUpdater give their worker thread their own name.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // If no map is registered under the name, nothing is written and the result is ERROR.
        boolean saved = false;
        try {
            if (map != null) {
                write(this, fileName, map);
                saved = true;
            }
        } catch (IOException | JSONException e) {
            saved = false;
        }
        // For example, a failed write for a name sends BROADCAST + "ERROR", with FILENAME still
        // among the copied extras.
        broadcast(BROADCAST + (saved ? "SAVED" : "ERROR"), intent);
    }

    void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra keeps the FILENAME extra, so listeners can tell which save
        // finished.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // Each entry becomes a nested object under its track key, holding state name, fileName,
        // downloaded and progress.
        for (Map.Entry<String, CacheItem> e : map.copy().entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
                    .put("downloaded", item.downloaded).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any earlier contents of the file instead of appending.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
