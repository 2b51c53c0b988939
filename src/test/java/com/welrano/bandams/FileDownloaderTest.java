/*
 * Tests FileDownloader against a JDK HttpServer on a free local port, collecting every broadcast
 * the service sends. The server sends a 16-byte body twice, sets the content type from the path,
 * returns 404 for /missing and, for /slow.mp3, blocks between the two halves until the release
 * latch opens. Since results can arrive after onStartCommand returns, tests wait with
 * awaitBroadcast, which polls the main looper.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String PREFIX = "com.welrano.bandams.FileDownloader.broadcast.";
    HttpServer server;
    String base;
    /**
     * Holds the /slow.mp3 response halfway. Both the cancel test and tearDown count it down so a
     * handler thread does not sit out its 5-second timeout.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<Intent> received = new ArrayList<>();
    FileDownloader service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default; base
        // then reads back the chosen port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "RIFF-audio-bytes".getBytes();
            boolean found = !path.equals("/missing");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is twice the body: "RIFF-audio-bytes" is 16 bytes, so 32. For
            // 404 the length -1 means no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length * 2 : -1);
            if (found) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.flush();
                // The first half is flushed before blocking, so the client has begun receiving and
                // the service can report DOWNLOADING while the rest is withheld.
                if (path.equals("/slow.mp3"))
                    try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED", "PROGRESS"})
            filter.addAction(PREFIX + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // Opens the latch before stop(0), so a handler still blocked on /slow.mp3 can finish its
        // response.
        release.countDown();
        server.stop(0);
    }

    /**
     * Each request lists text/html as unacceptable; the server labels every path ending in .html
     * with that type.
     */
    Intent request(String path, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra("com.welrano.bandams.extra.FROM_URI", base + path);
        intent.putExtra("com.welrano.bandams.extra.TO_PATH", to.getAbsolutePath());
        intent.putStringArrayListExtra("com.welrano.bandams.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    /**
     * Polls for up to 10 seconds. Each pass idles the main looper so queued local broadcasts reach
     * the receiver, then returns the first match in received. Because it takes the first match,
     * callers clear received before waiting for an action a second time.
     */
    Intent awaitBroadcast(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received)
                if (intent.getAction().equals(PREFIX + action))
                    return intent;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " broadcast; got " + received);
    }

    @Test
    public void downloadsFileAndBroadcastsPath() throws Exception {
        File to = File.createTempFile("track", ".mp3");
        service.onStartCommand(request("/track.mp3", to), 0, 1);
        Intent done = awaitBroadcast("DOWNLOADED");
        assertEquals(to.getAbsolutePath(), done.getStringExtra("com.welrano.bandams.extra.TO_PATH"));
        // The file holds both halves of the response, 32 bytes.
        assertEquals("RIFF-audio-bytesRIFF-audio-bytes", new String(Files.readAllBytes(to.toPath())));

        // a folder as the target takes the file name from the address
        File folder = Files.createTempDirectory("tracks").toFile();
        // Without clearing, awaitBroadcast would return the first request's DOWNLOADED.
        received.clear();
        service.onStartCommand(request("/track.mp3", folder), 0, 2);
        // Expects the target path to be the folder joined with the last path segment of the
        // address, here track.mp3.
        assertEquals(new File(folder, "track.mp3").getAbsolutePath(), awaitBroadcast("DOWNLOADED").getStringExtra("com.welrano.bandams.extra.TO_PATH"));
    }

    @Test
    public void refusedMimeTypeAndMissingFileBroadcastError() throws Exception {
        File to = File.createTempFile("page", ".mp3");
        service.onStartCommand(request("/page.html", to), 0, 1);
        // The page is refused because the server labels it text/html, which the request lists as
        // unacceptable.
        assertNotNull(awaitBroadcast("ERROR").getStringExtra("com.welrano.bandams.extra.ERROR_MESSAGE"));
        received.clear();
        service.onStartCommand(request("/missing", to), 0, 2);
        // The error message is expected to contain the HTTP status code.
        assertTrue(awaitBroadcast("ERROR").getStringExtra("com.welrano.bandams.extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        File to = File.createTempFile("slow", ".mp3");
        service.onStartCommand(request("/slow.mp3", to), 0, 1);
        // DOWNLOADING arrives while the server is blocked mid-body, so the cancel below reaches a
        // download that is still running.
        awaitBroadcast("DOWNLOADING");
        Intent cancel = new Intent("com.welrano.bandams.FileDownloader.action.CANCEL");
        cancel.putExtra("com.welrano.bandams.extra.FROM_URI", base + "/slow.mp3");
        service.onStartCommand(cancel, 0, 2);
        // Releasing the server after cancelling checks that the remaining bytes do not let the
        // download complete.
        release.countDown();
        assertEquals(base + "/slow.mp3", awaitBroadcast("CANCELLED").getStringExtra("com.welrano.bandams.extra.FROM_URI"));
        // The pause and idle give any late DOWNLOADED broadcast time to arrive before the loop
        // checks that none did.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : received)
            assertTrue(!intent.getAction().endsWith("DOWNLOADED"));

        // a cancel with no extras cancels whatever runs
        received.clear();
        // The slow download was already cancelled, yet a CANCELLED broadcast is still expected.
        service.onStartCommand(new Intent("com.welrano.bandams.FileDownloader.action.CANCEL"), 0, 3);
        awaitBroadcast("CANCELLED");
    }
}
