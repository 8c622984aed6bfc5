package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time texts for the player controls and the playlist rows: "m:ss", or "h:mm:ss" from one hour.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    private static String format(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        return (h > 0) ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }

    /**
     * A position or length in milliseconds.
     */
    public static String formatTime(int millis) {
        return format(millis / 1000L);
    }

    /**
     * A playback position in milliseconds.
     */
    public static String formatPosition(int millis) {
        return format(millis / 1000L);
    }

    /**
     * A track length in seconds.
     */
    public static String formatDuration(long seconds) {
        return format(seconds);
    }

    /**
     * How far seconds is into a track of duration seconds, as a whole percent ("42%").
     */
    public static String formatProgress(long seconds, long duration) {
        return (duration > 0) ? (seconds * 100 / duration) + "%" : "";
    }

    /**
     * A download's progress: format with the bytes received and the total as sizes ("1.2 MB").
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * format with the bytes as a size.
     */
    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes on a progress bar's int scale (KiB).
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
