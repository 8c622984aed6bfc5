package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the download cache can be used now: its storage and the network.
 */
public final class NetworkState {
    /** The application context; AudioCacheService sets it in onCreate. */
    static Context context;

    private NetworkState() {
    }

    /** The external storage, where the cached files lie, is mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The cache may download and delete files: its storage is there. */
    public static boolean isAllowed() {
        return isStorageAvailable();
    }

    /** A network is connected. */
    public static boolean canDownload() {
        ConnectivityManager manager = (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}
