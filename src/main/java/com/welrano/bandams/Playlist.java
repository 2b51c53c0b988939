package com.welrano.bandams;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist screen, in display order, with the current track and the playback
 * modes. It is built from the screen's resource arrays by a PlaylistExpander and saved to and
 * loaded from a file by a PlaylistLoader.
 */
public class Playlist {
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ExpandMode { AUTOMATIC }
    // MANUAL moves on even when one track repeats; COMPLETED is a track that played to its end
    public enum AdvanceReason { MANUAL, COMPLETED }

    // The screen's class name; with the name it tells one playlist from another
    public String id;
    // "AudioNNN/playlist_K"; also the asset folder of the playlist's own tracks
    public String name;
    public String folder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    // Details carried over when a playlist is expanded again
    public String author, info, description, imageUrl, category, album;
    public String defaultFile, defaultTitle, defaultDescription, defaultTrackType;
    public int currentPosition;

    private final List<AudioItem> items;
    private volatile int currentIndex = -1;
    // Indexes in play order, set by shuffle
    private List<Integer> order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    // Null for an index outside the list
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    // -1 when no track is current
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    // The same logical playlist (the same screen's list), in whatever copy
    public boolean isSameAs(Playlist playlist) {
        return playlist != null && AudioItem.equal(id, playlist.id) && AudioItem.equal(name, playlist.name);
    }

    // The very same object
    public boolean matches(Object playlist) {
        return this == playlist;
    }

    // Shares this playlist's list of items, so a shuffle of one is a shuffle of both
    public boolean hasSameItems(Playlist playlist) {
        return playlist != null && playlist.items == items;
    }

    // Makes a new random play order; the display order stays
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            newOrder.add(i);
        Collections.shuffle(newOrder);
        order = newOrder;
    }

    private List<Integer> playOrder() {
        if (playbackOrder == PlaybackOrder.SHUFFLE && order != null && order.size() == items.size())
            return order;
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequence.add(i);
        return sequence;
    }

    /**
     * Moves to the next track in play order. A completed track is played again when one track
     * repeats. Past the last track the list starts again when all tracks repeat, and otherwise
     * the current track stays.
     */
    public void advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        step(1);
    }

    // Moves to the previous track in play order, with the same rules at the start of the list
    public void playPrevious() {
        step(-1);
    }

    private void step(int direction) {
        List<Integer> sequence = playOrder();
        if (sequence.isEmpty())
            return;
        int position = sequence.indexOf(currentIndex);
        if (position == -1) {
            currentIndex = sequence.get(direction > 0 ? 0 : sequence.size() - 1);
            return;
        }
        position += direction;
        if (position < 0 || position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return;
            position = (position + sequence.size()) % sequence.size();
        }
        currentIndex = sequence.get(position);
    }

    // Called before a playlist is merged with the service's; nothing needs to be brought up to
    // date first, because both sides share the item objects.
    public static void sync() {
    }

    /**
     * True when the track types name a podcast feed, so the playlist can change with each new
     * feed release and has to be expanded by its manager.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        String[] types = context.getResources().getStringArray(trackTypesId);
        String[] files = context.getResources().getStringArray(trackFilesId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if ("podcast".equals(types[i]))
                return true;
        return false;
    }

    /**
     * Builds a playlist from the four parallel track arrays. A "file" or "stream" entry gives one
     * track; a "podcast" entry is a feed URL and gives one track for each feed item that has an
     * enclosure. build returns null when a feed cannot be read.
     */
    public static class PlaylistExpander {
        public String path;
        public String playlistId;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, info, description, imageUrl, category, album;
        public String defaultFile, defaultTitle, defaultDescription, defaultTrackType;
        public int currentIndex = -1;
        public int currentPosition;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled, started, failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            path = name;
        }

        // Adds the file and stream tracks of the arrays; feeds are not fetched
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources r = context.getResources();
            add(r.getStringArray(filesId), r.getStringArray(titlesId), r.getStringArray(descriptionsId),
                    r.getStringArray(trackTypesId), false);
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            add(files, titles, descriptions, trackTypes, true);
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] trackTypes, boolean fetchFeeds) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                String type = i < trackTypes.length ? trackTypes[i] : "file";
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                if ("podcast".equals(type)) {
                    if (!fetchFeeds)
                        continue;
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description,
                            "stream".equals(type) ? AudioItem.Source.STREAM : AudioItem.Source.FILE));
                }
            }
        }

        public Playlist build() {
            started = true;
            if (failed || cancelled)
                return null;
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.name = path;
            playlist.folder = path;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            playlist.author = author;
            playlist.info = info;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.album = album;
            playlist.defaultFile = defaultFile;
            playlist.defaultTitle = defaultTitle;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultTrackType = defaultTrackType;
            return playlist;
        }

        // May be called from another thread while tracks are being added
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !cancelled;
        }
    }

    // Reads the items of an RSS feed: title, description and the enclosure's URL
    static List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
            return parseFeed(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    static List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
        List<AudioItem> feedItems = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        AudioItem item = null;
        String enclosure = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if ("item".equals(tag)) {
                    item = new AudioItem(null, "", "", AudioItem.Source.FILE);
                    enclosure = null;
                } else if (item != null && "enclosure".equals(tag)) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if (item != null && "title".equals(tag)) {
                    item.title = parser.nextText();
                } else if (item != null && "description".equals(tag)) {
                    item.description = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                if (enclosure != null) {
                    item.uri = enclosure;
                    feedItems.add(item);
                }
                item = null;
            }
        }
        return feedItems;
    }

    /**
     * Saves a playlist to, and loads one from, a file in the app's private files. The file holds
     * the time it was saved, the playlist's id, name, folder and modes and its tracks in order.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        // Written from the main thread to cancel
        public volatile LoadState state = LoadState.PENDING;
        // When the loaded file was saved, in ms since the epoch
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // A missing file throws FileNotFoundException, any other failure an IOException
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                            AudioItem.Source.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist = p;
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("folder", playlist.folder)
                        .put("playbackOrder", playlist.playbackOrder.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("items", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        // A cancel stays in force
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED)
                state = newState;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
