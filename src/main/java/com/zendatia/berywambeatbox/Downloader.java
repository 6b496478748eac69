/*
 * Streams one HTTP GET body to a file through HttpURLConnection. It checks the status code and
 * content type before creating the file, then copies in reads of up to 8192 bytes. The caller's
 * ProgressCallback is called as each chunk's worth of bytes arrives and once more at the end, and
 * it can stop the copy. Any path that does not end with a full copy and an uncancelled last report
 * deletes the file.
 */
package com.zendatia.berywambeatbox;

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
 * Fetches a URI over HTTP into a file, reporting its progress.
 */
final class Downloader {

    interface ProgressCallback {
        /**
         * The number of bytes between progress reports; it is read again after each report, so it
         * may change during the download.
         */
        int getChunkSize();

        /**
         * Called only when the server sends a Content-Length.
         */
        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download (cancelled).
         */
        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Writes the body to toFile. A cancelled or failed download leaves no file.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback progressCallback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the file is created; a 404, for example,
            // throws with that code and its message.
            if (code < 200 || code > 299) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case: "audio/MPEG; charset=x" becomes audio/mpeg, which is
                // then looked up in the caller's collection.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(fromUri + ": unacceptable content type " + mimeType);
                }
            }
            // -1 when the length is unknown, as for a chunked response.
            long totalBytes = connection.getContentLengthLong();
            if (totalBytes >= 0) {
                progressCallback.setTotalBytes(totalBytes);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // The first report comes once a chunk's worth has arrived, not on the first read.
                long nextReport = progressCallback.getChunkSize();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        if (progressCallback.reportProgress(progressBytes)) {
                            // On cancel, the finally block closes the streams and, with complete
                            // still false, deletes the partial file.
                            return;
                        }
                        // Counts from the bytes actually reached, so with chunk size 4096 and full
                        // 8192-byte reads, reports fall at 8192, 16384 and so on, one per read.
                        nextReport = progressBytes + progressCallback.getChunkSize();
                    }
                }
                // The final report always runs, so the callback sees the total; cancelling here
                // still deletes the finished file.
                complete = !progressCallback.reportProgress(progressBytes);
            } finally {
                out.close();
                in.close();
                // complete is set only after the loop ends and the last report doesn't cancel, so
                // an exception from a read or write also removes the file.
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
