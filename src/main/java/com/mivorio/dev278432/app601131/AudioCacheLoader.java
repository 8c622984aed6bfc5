/*
 * Work runs on the IntentService worker thread, one request at a time. The broadcast action ends
 * with the result name and carries every extra of the request, so receivers can tell which file it
 * concerned. read expects a JSON object whose values each hold state, fileName, downloaded and
 * progress, and it builds one CacheItem for each key.
 */
package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache file (JSON, in the app's files) into an AudioCacheMap, registers the map with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.FILENAME);
        String result = "LOADED";
        // getFileStreamPath resolves the name in the app's private files directory. A missing file
        // gives FILE_NOT_FOUND and nothing is read.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(fileName, read(this, fileName));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev278432.app601131.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, including the file name, onto the broadcast.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            // valueOf needs the exact name of an enum constant. Any other string throws
            // IllegalArgumentException, which onHandleIntent catches.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            // Items are put straight into the map. A duplicate key cannot reach this point,
            // because JSONObject keeps only one value per key.
            map.items.put(key, item);
        }
        return map;
    }
}
