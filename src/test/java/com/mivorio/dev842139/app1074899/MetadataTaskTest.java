/*
 * Runs each metadata task as an AsyncTask and checks what its callback receives, kept in the
 * single slot got. run() waits for the background part and then drains the main looper, so
 * whatever the task posts to the main thread has run before the assertions. Status pages come from
 * the shared content server or from a throwaway HttpServer. Tag reads go through
 * ShadowMediaMetadataRetriever, with metadata or an exception registered beforehand for the exact
 * data source the task will open.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * A one-element array so that anonymous classes and lambdas can write the result.
     */
    private final Object[] got = new Object[1];

    private <S> void run(MetadataTask<S> task, S source) throws Exception {
        // get waits for the background work and throws TimeoutException after 10 s instead of
        // hanging.
        task.execute(source).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamTaskReadsTheStatusPage() throws Exception {
        ContentServer.shared();
        run(new ShoutcastMetadataTask(new MetadataTask.Callback() {
            public void onMetadataReady(DownloadResult metadata) { got[0] = metadata; }
            public void onFailure() { got[0] = "failure"; }
        }), "http://localhost:18642/stream");
        DownloadResult result = (DownloadResult) got[0];
        assertEquals(1, result.status);
        assertEquals(ContentServer.MAX_LISTENERS, result.maxListeners);
        assertEquals(ContentServer.BITRATE, result.bitrate);
        // The song is one of ContentServer.SONGS, whichever one is current. The assertion message
        // shows the title that actually came back.
        assertTrue(result.getSongTitle(), Arrays.asList(ContentServer.SONGS).contains(result.getSongTitle()));
    }

    @Test
    public void streamTaskFailsOnAPageThatIsNotAStatusPageOrUnreadable() throws Exception {
        // Loopback on port 0. Every path answers with a plain HTML page that has none of a status
        // page's content.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Content server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        MetadataCallback callback = code -> got[0] = code;
        run(new MetaShoutcastTask(callback), url);
        // A page that can be read but does not match gives metaResponseBadHtml.
        assertEquals(MetadataCallback.metaResponseBadHtml, got[0]);
        // Once the server is stopped, the same URL cannot be reached, and the second run must
        // report metaResponseReadError instead.
        server.stop(0);
        run(new MetaShoutcastTask(callback), url);
        assertEquals(MetadataCallback.metaResponseReadError, got[0]);
    }

    @Test
    public void assetTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/bell.wav");
        // The shadow looks metadata up by data source, so the key is built from the same
        // descriptor, offset and length as the asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        run(new AssetMetadataTask(object -> got[0] = object), afd);
        // The result has four slots in the order title, album, artist, year. Album and year were
        // not registered, so they stay null.
        assertArrayEquals(new String[]{"Bell", null, "Generator", null}, (String[]) got[0]);
    }

    @Test
    public void remoteTaskReadsTheTagsInScreenOrder() throws Exception {
        String url = "http://localhost:18642/files/tone440.wav";
        // For a URL source the metadata is keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Generator");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        run(new StreamMetadataTask(object -> got[0] = object), url);
        assertArrayEquals(new String[]{"Tone", "Tones", "Generator", "2024"}, (String[]) got[0]);
    }

    @Test
    public void tagTaskFailsWhenTheSourceCannotBeOpened() throws Exception {
        String url = "http://localhost:18642/missing.mp3";
        // Makes opening this source throw, and the task must answer with metaResponseNoTags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        run(new MetaResourceTask(code -> got[0] = code), url);
        assertEquals(MetadataCallback.metaResponseNoTags, got[0]);
    }
}
