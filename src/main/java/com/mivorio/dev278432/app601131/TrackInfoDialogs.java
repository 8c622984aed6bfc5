package com.mivorio.dev278432.app601131;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

/**
 * The track info dialogs of the list screens that run track info through their own four parts:
 * dialog 3, shown while the info is fetched, and dialog 2, the info (layout audio_track_info);
 * also the text a live stream's figures make.
 */
final class TrackInfoDialogs {
    private TrackInfoDialogs() {
    }

    /**
     * Dialog 3; cancelling it runs cancelled.
     */
    static Dialog progress(Activity activity, final Runnable cancelled) {
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setMessage(activity.getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.run();
            }
        });
        return pd;
    }

    /**
     * Dialog 2 around the inflated audio_track_info view; closing it, by OK or by cancelling,
     * runs closed.
     */
    static Dialog info(Activity activity, View view, final Runnable closed) {
        return new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle(R.string.track_info_dialog_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closed.run();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        closed.run();
                    }
                })
                .create();
    }

    /**
     * The track's title, with the stream's song title under it when there is one.
     */
    static String streamTitle(String title, StreamMetadata metadata) {
        String nl = System.getProperty("line.separator");
        return (metadata.getSongTitle().length() > 0) ? title + nl + nl + metadata.getSongTitle() : title;
    }

    /**
     * The stream's figures, a line each: online or offline (a status other than 0 reads as
     * online), listeners, peak, maximum and bitrate.
     */
    static String streamFigures(Context context, StreamMetadata metadata) {
        String nl = System.getProperty("line.separator");
        return context.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                + context.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl
                + context.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl
                + context.getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl
                + context.getString(R.string.metadata_bitrate, metadata.bitrate);
    }

    /**
     * Fills dialog 2's view; an empty field hides its heading, line and text, and an empty title
     * reads as having none.
     */
    static void fill(View view, String title, String artist, String album, String year, String stream,
                     String description, int scrollY) {
        boolean titled = (title != null) && (title.length() > 0);
        ((TextView) view.findViewById(R.id.title_text)).setText(titled ? title : view.getContext().getString(R.string.track_has_no_title));
        showField(view, artist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showField(view, album, R.id.album_heading, R.id.album_line, R.id.album_text);
        showField(view, year, R.id.year_heading, R.id.year_line, R.id.year_text);
        showField(view, stream, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showField(view, description, R.id.description_heading, R.id.description_line, R.id.description_text);
        view.findViewById(R.id.scrollview).scrollTo(0, scrollY);
    }

    private static void showField(View view, String value, int heading, int line, int text) {
        int visibility = ((value != null) && (value.length() > 0)) ? View.VISIBLE : View.GONE;
        view.findViewById(heading).setVisibility(visibility);
        view.findViewById(line).setVisibility(visibility);
        ((TextView) view.findViewById(text)).setText(value);
        view.findViewById(text).setVisibility(visibility);
    }
}
