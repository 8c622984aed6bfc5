package com.mivorio.dev278432.app601131;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download of one URL to a file, for FileDownloader.
 */
final class DownloadHelper {
    /**
     * Progress callback of a download.
     */
    interface DownloadCallback {
        /**
         * Number of bytes read between two progress reports.
         */
        int getBufferSize();

        /**
         * Reports the bytes read so far. Returning true stops the download.
         */
        boolean onProgress(long bytes);

        /**
         * Total length of the download, 0 if unknown. Called before the first progress report.
         */
        void setTotalBytes(long value);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads url to the file with the given Accept header. A download that is stopped or
     * fails on the way leaves no file behind.
     *
     * @throws IOException on a network error, an HTTP error status or an unacceptable mime type
     */
    static void download(String url, File to, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, DownloadCallback callback)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        OutputStream out = null;
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            final int step = callback.getBufferSize();
            InputStream in = connection.getInputStream();
            try {
                out = new FileOutputStream(to);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= step) {
                        reported = bytes;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                if (bytes > reported && callback.onProgress(bytes)) {
                    return;
                }
                complete = true;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (out != null) {
                out.close();
                if (!complete) {
                    to.delete();
                }
            }
        }
    }
}
