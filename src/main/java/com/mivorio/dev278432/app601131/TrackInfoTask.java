package com.mivorio.dev278432.app601131;

import android.os.AsyncTask;

/**
 * Base of the fetches a screen starts for its track-info dialog. A screen only ever cancels the
 * running task with cancel(true); after that nothing is delivered. Each subclass hands its result
 * to its own listener once, from onPostExecute, so on the UI thread; null means the fetch failed.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Receives a live stream's figures, or null when they could not be had.
     */
    public interface Listener {
        void onTrackInfo(StreamMetadata metadata);
    }
}
