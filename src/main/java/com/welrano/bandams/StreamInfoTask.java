/*
 * Fetches a live stream's statistics page and turns it into a ShoutcastInfo for a
 * TrackLoadListener. doInBackground keeps the stream's protocol, host and port, reads the whole
 * /7.html body as UTF-8 and passes it to parse. It also records the requested URL and an error
 * code in fields, and onPostExecute reads them. A null result, from either an I/O failure or an
 * unreadable page, is reported through onLoadError and then delivered as the shared empty info.
 * Every run therefore ends with a call to onInfoLoaded.
 */
package com.welrano.bandams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast v1 statistics page /7.html from a live stream's host and port. Its body
 * is "current,status,peak,max,unique,bitrate,song title", and the title may hold commas.
 */
public class StreamInfoTask extends BaseInfoTask<String, ShoutcastInfo> {
    public interface TrackLoadListener {
        void onInfoLoaded(ShoutcastInfo info);

        // code -1: no connection or an I/O failure; -3: the page is not statistics
        void onLoadError(String url, int code);
    }

    private final TrackLoadListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used. It is kept in a field so that onPostExecute can name it in
        // onLoadError.
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // v1 servers answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops at end of stream or as soon as the task is cancelled. The bytes
                // read so far are kept.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    body.write(buffer, 0, n);
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL is also an IOException, so it ends here with code -1 too.
            errorCode = -1;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null)
            errorCode = -3;
        return info;
    }

    static ShoutcastInfo parse(String page) {
        // Tags are stripped first. The limit of 7 leaves every further comma in the title:
        // "<body>3,1,10,50,2,128,Song, Part 2</body>" gives "3", "1", "10", "50", "2", "128" and
        // "Song, Part 2".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the body is not a statistics line.
        if (values.length < 7)
            return null;
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            // The title is kept untrimmed, unlike the numbers.
            info.songTitle = values[6];
            return info;
        } catch (NumberFormatException e) {
            // Any field that is not a plain integer, such as an empty one, rejects the whole page.
            return null;
        }
    }

    // A failed lookup still delivers empty info, so that the waiting dialog closes
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onLoadError(url, errorCode);
            // The shared instance is substituted because receivers recognise "no statistics" by
            // reference to ShoutcastInfo.empty().
            info = ShoutcastInfo.empty();
        }
        listener.onInfoLoaded(info);
    }
}
