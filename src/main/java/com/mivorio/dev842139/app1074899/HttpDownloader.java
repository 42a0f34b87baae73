/*
 * Streams one HTTP response body into a file in 8 KB reads. download() first checks the status
 * code and MIME type and tells the Callback the expected length. It then calls onProgress about
 * every getChunkSize() bytes and once more at the end. The finally block deletes the file unless
 * that last report lets it stand.
 */
package com.mivorio.dev842139.app1074899;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies an http(s) resource to a file, reporting progress through a Callback. A failed or
 * stopped download leaves no partial file behind.
 */
final class HttpDownloader {
    interface Callback {
        int getChunkSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is
                // compared as audio/mpeg, ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            long total = 0;
            long nextReport = chunkSize;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // With chunkSize 65536 and full 8192-byte reads, the first report comes at
                    // 65536 bytes and the next once the total reaches 131072. A chunk size of 0
                    // reports after every read.
                    if (total >= nextReport) {
                        nextReport = total + chunkSize;
                        if (callback.onProgress(total)) {
                            return;
                        }
                    }
                }
            }
            // This final report always runs, even right after a report at the same total. Only a
            // false from it marks the file complete and keeps it.
            complete = !callback.onProgress(total);
        } finally {
            connection.disconnect();
            if (!complete) {
                toFile.delete();
            }
        }
    }
}
