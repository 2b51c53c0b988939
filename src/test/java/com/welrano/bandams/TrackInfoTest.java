/*
 * Tests the three background lookups directly: StreamInfoTask reads a stream's statistics page,
 * while FileInfoTask and AssetInfoTask read tags through MediaMetadataRetriever. Each listener
 * appends what it gets to results. await polls, idling the main looper, until the expected number
 * of results is there, so the checks run only after the callbacks posted back to the main thread.
 * Failed stream lookups must report an error code first and then the shared empty info.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    final List<Object> results = new ArrayList<>();

    /**
     * Records a load as the info object and an error as the URL and code joined by a space, so
     * both kinds can be told apart in one list.
     */
    final StreamInfoTask.TrackLoadListener streamListener = new StreamInfoTask.TrackLoadListener() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onLoadError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    /**
     * Waits up to 500 tries of 10 ms. The failure message lists what did arrive, and the check
     * also fails when more results came than expected.
     */
    void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void streamStatisticsComeFromTheStreamsHost() throws Exception {
        Content.start();
        // One byte is read so that a listener is connected while the statistics are fetched. This
        // is why at least one current listener and a peak no lower are required.
        InputStream listener = new URL("http://localhost:8080/stream").openStream();
        listener.read();
        new StreamInfoTask(streamListener).execute("http://localhost:8080/stream");
        await(1);
        listener.close();
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.online);
        assertEquals(64, info.bitrate);
        assertEquals(100, info.maxListeners);
        assertEquals("song", info.getSongTitle());
        assertEquals(true, info.currentListeners >= 1 && info.peakListeners >= info.currentListeners);
        // The expected result shows that parse keeps everything after the sixth field as the
        // title, so a title containing a comma, here a, b, comes back whole.
        assertEquals("a, b", StreamInfoTask.parse("<body>1,1,2,10,1,128,a, b</body>").getSongTitle());
    }

    @Test
    public void failedLookupsReportTheirCodeThenEmptyInfo() throws Exception {
        // Port 0 picks a free port. Every path answers 200 with a page that is not a comma list,
        // so the task gets a successful response it cannot read as statistics.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a stream</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String notStats = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        new StreamInfoTask(streamListener).execute(notStats);
        await(2);
        server.stop(0);
        // The unreadable page reports -3 and a refused connection on port 1 reports -1. In both
        // cases the error comes first and then the same empty info instance, compared by identity.
        assertEquals(notStats + " -3", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));

        results.clear();
        new StreamInfoTask(streamListener).execute("http://127.0.0.1:1/live");
        await(2);
        assertEquals("http://127.0.0.1:1/live -1", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    @Test
    public void fileAndAssetTasksDeliverTheirTags() throws Exception {
        String url = "http://localhost:8080/song.wav";
        // Shadow metadata is keyed by data source; here the key is the URL with an empty header
        // map.
        DataSource song = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new FileInfoTask(details -> results.add(details)).execute(url);
        await(1);
        TrackDetails details = (TrackDetails) results.get(0);
        assertEquals("The Band", details.artist);
        assertEquals("2026", details.year);
        // A key that was never registered, here the album, comes back as null in the details.
        assertNull(details.album);

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio623878/playlist_1/tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new AssetInfoTask(d -> results.add(d)).execute(asset);
        await(2);
        assertEquals("Tones", ((TrackDetails) results.get(1)).album);

        // A URL with no registered tags delivers null rather than a details object.
        new FileInfoTask(d -> results.add(d)).execute("http://localhost:8080/untagged.wav");
        await(3);
        assertNull(results.get(2));
    }
}
