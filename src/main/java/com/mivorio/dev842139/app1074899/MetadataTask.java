/*
 * Runs one metadata read on an AsyncTask worker. doInBackground passes the first parameter to the
 * subclass's read(), which uses the shared helpers readStatus or readTags. On failure these store
 * a code in responseCode and return null. onPostExecute then reports either the returned object or
 * that code, depending on which callback was supplied.
 */
package com.mivorio.dev842139.app1074899;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Base of the track-information tasks. Each subclass reads one source in read(): a stream's
 * status page, or the tags of an asset or a remote file. The result goes on the main thread to
 * the callback the task was made with (AsyncDelegate, MetadataCallback or Callback); a cancelled
 * task calls none of them.
 */
abstract class MetadataTask<Source> extends AsyncTask<Source, Void, Object> {
    interface Callback {
        void onMetadataReady(DownloadResult metadata);

        void onFailure();
    }

    private final AsyncDelegate delegate;
    private final MetadataCallback metadataCallback;
    private final Callback callback;
    // Set by read() on the worker thread before onPostExecute reads it.
    private int responseCode = MetadataCallback.metaResponseOk;

    MetadataTask(AsyncDelegate delegate) {
        this(delegate, null, null);
    }

    MetadataTask(MetadataCallback metadataCallback) {
        this(null, metadataCallback, null);
    }

    MetadataTask(Callback callback) {
        this(null, null, callback);
    }

    /**
     * Each package constructor leaves exactly one of the three non-null, which the if-chain in
     * onPostExecute relies on.
     */
    private MetadataTask(AsyncDelegate delegate, MetadataCallback metadataCallback, Callback callback) {
        this.delegate = delegate;
        this.metadataCallback = metadataCallback;
        this.callback = callback;
    }

    /**
     * Returns a DownloadResult or the tags {title, album, artist, year}, or null after setting
     * the response code.
     */
    abstract Object read(Source source);

    @Override
    protected final Object doInBackground(Source... sources) {
        // Only the first parameter is read, so execute must be given at least one source.
        return read(sources[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The delegate gets the result as is: a DownloadResult, a String[] of tags, or null.
        if (delegate != null) {
            delegate.taskComplete(result);
        } else if (metadataCallback != null) {
            metadataCallback.onResult(responseCode);
        } else if (callback != null) {
            if (result == null) {
                callback.onFailure();
            } else {
                // Tags carry no stream status.
                callback.onMetadataReady(result instanceof DownloadResult ? (DownloadResult) result
                        : DownloadResult.empty());
            }
        }
    }

    /**
     * Reads the SHOUTcast status page /7.html on the stream's host. Its body holds
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the song title may itself hold commas.
     */
    final DownloadResult readStatus(String streamUrl) {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html")
                    .openConnection();
            try {
                // Any status other than 200, including other 2xx codes, counts as a read error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    responseCode = MetadataCallback.metaResponseReadError;
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // The body is decoded as UTF-8, whatever charset the server declares.
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            responseCode = MetadataCallback.metaResponseReadError;
            return null;
        }
        // Tags are stripped and the text is split into at most seven parts, so commas in the title
        // stay in the last field. For example, "<body>12,1,40,100,9,128,Artist, Song</body>" gives
        // 12 listeners, bitrate 128 and the title "Artist, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or a count that is not a number, falls through to
        // metaResponseBadHtml.
        if (fields.length == 7) {
            try {
                DownloadResult result = new DownloadResult();
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.status = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                result.setSongTitle(fields[6].trim());
                return result;
            } catch (NumberFormatException e) {
                // not a status page
            }
        }
        responseCode = MetadataCallback.metaResponseBadHtml;
        return null;
    }

    /**
     * Reads title, album, artist and year, in that order, from an AssetFileDescriptor (which it
     * closes) or a URL.
     */
    final String[] readTags(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) source;
                try {
                    // An asset is read from its byte range in the package file. The descriptor is
                    // closed right after setDataSource, whether or not that call succeeds.
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            // extractMetadata returns null for a tag the file lacks, so any element may be null
            // although the array is not.
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException | IOException e) {
            // setDataSource reports an unreadable source with a RuntimeException such as
            // IllegalArgumentException; any failure here yields metaResponseNoTags.
            e.printStackTrace();
            responseCode = MetadataCallback.metaResponseNoTags;
            return null;
        } finally {
            try {
                // release() is declared to throw IOException; that is only logged, so it cannot
                // replace the result being returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
