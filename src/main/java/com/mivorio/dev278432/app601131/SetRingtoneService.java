package com.mivorio.dev278432.app601131;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The screens start it after
 * their own checks (storage mounted, WRITE_SETTINGS, not a live stream) with the item, the asset
 * folder and the type, RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM
 * (4). The track is copied into the matching public folder through the media store and made that
 * default. RINGTONE_SET is broadcast when the default now points at it, ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.mivorio.dev278432.app601131.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = P + "ERROR";
        InputStream in = null;
        try {
            String dirName = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
            // Opened first, so that a track that can't be read leaves nothing behind.
            in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file and the track is written into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    in.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, new File(name).getName());
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // A row left by an earlier copy to the same path is replaced.
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = resolver.insert(table, values);
            }
            if (uri != null) {
                // RingtoneManager ignores a uri it can't read, so the default is read back.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                if (uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                    action = P + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            // ERROR is sent below; a track opened but not copied is closed here.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /**
     * A bundled track is read through the AssetManager under the folder, a local or cached file
     * from its path, and anything else from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if ((folder != null) && (folder.length() > 0)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream from = in; OutputStream to = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.write(buffer, 0, n);
            }
        }
    }
}
