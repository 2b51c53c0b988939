package com.welrano.bandams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's content host, which can't be had: serves the files under stubs/content
 * (the podcast feed and audio files), a never-ending audio stream at /stream, and that stream's
 * SHOUTcast v1 statistics page /7.html, computed from the listeners connected now.
 * Start it with: java stubs/ContentServer.java [port] (8080 by default).
 */
public class ContentServer {
    static final String STREAM_FILE = "song.wav";
    static final int MAX_LISTENERS = 100;

    final HttpServer server;
    final File root;
    final AtomicInteger listeners = new AtomicInteger();
    final Set<String> uniqueListeners = new HashSet<>();
    volatile int peakListeners;

    public ContentServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/stream"))
                stream(exchange);
            else if (path.equals("/7.html"))
                send(exchange, 200, "text/html", statistics().getBytes("UTF-8"));
            else {
                File file = new File(root, path.substring(1));
                if (path.contains("..") || !file.isFile())
                    send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                else
                    send(exchange, 200, path.endsWith(".xml") ? "application/rss+xml" : "audio/wav",
                            Files.readAllBytes(file.toPath()));
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    // Sends the stream file's audio over and over until the listener goes away
    void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", STREAM_FILE);
        exchange.sendResponseHeaders(200, 0);
        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
        try {
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(audio, 44, audio.length - 44);
                out.flush();
            }
        } catch (IOException gone) {
            // the listener closed the connection
        } finally {
            listeners.decrementAndGet();
        }
    }

    // current listeners, stream status, peak, max, unique listeners, bitrate in kbit/s, song title
    String statistics() throws IOException {
        byte[] header = Files.readAllBytes(new File(root, STREAM_FILE).toPath());
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        int unique;
        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }
        // The stream status field is fixed at 1 in this stub, whereas a SHOUTcast v1 server
        // reports 0 while no source feeds the stream. The song title is the stream file's name
        // without ".wav", not the title a source sends. The bitrate comes from the little-endian
        // byte rate at offsets 28 to 31 of the WAV header: 176400 bytes/s gives 176400 * 8 / 1000
        // = 1411 kbit/s.
        return "<html><body>" + listeners.get() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + unique + ","
                + byteRate * 8 / 1000 + "," + STREAM_FILE.replaceFirst("\\.wav$", "") + "</body></html>";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File root = new File("stubs/content");
        new ContentServer(port, root);
        System.out.println("Serving " + root + " on http://localhost:" + port + "/");
    }
}
