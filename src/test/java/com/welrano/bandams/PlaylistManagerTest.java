/*
 * Tests the per-screen playlist managers by calling their onHandleIntent through reflection on the
 * test thread and reading the local broadcasts they send. Each manager's actions and broadcasts
 * are prefixed with its screen id, while the extras share one prefix. The tests cover loading
 * before any save, expanding and saving, loading again, the stale and cancelled statuses, and the
 * same cycle for five other screens. They also check Playlist's identity and index rules and RSS
 * feed parsing directly.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys carry no screen id, unlike the action and broadcast names, so this prefix serves
     * every manager.
     */
    static final String EXTRA = "com.welrano.bandams.PlaylistManager.extra.";
    final List<Intent> received = new ArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Content.start();
    }

    /**
     * Registers another receiver on each call, all filling the same received list. Calling it
     * twice for one screen would record each broadcast twice.
     */
    IntentService manager(Class<? extends IntentService> type, String screen) {
        String prefix = "com.welrano.bandams." + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(prefix + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return Robolectric.buildService(type).create().get();
    }

    // Hands the intent to the manager's worker method and returns the broadcast it sent
    Intent run(IntentService manager, String screen, String action, String filename) throws Exception {
        Intent intent = new Intent("com.welrano.bandams." + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return run(manager, intent);
    }

    /**
     * Clears received first so the returned broadcast belongs to this call, and returns null when
     * none was sent. getDeclaredMethod does not search superclasses, so the manager class itself
     * must declare onHandleIntent.
     */
    Intent run(IntentService manager, Intent intent) throws Exception {
        received.clear();
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        return received.isEmpty() ? null : received.get(received.size() - 1);
    }

    /**
     * Builds an EXPAND request that names the screen's four resource arrays by id and asks for a
     * save afterwards, so a successful run broadcasts twice.
     */
    Intent expand(String screen, String filename) {
        Intent intent = new Intent("com.welrano.bandams." + screen + ".PlaylistManager.action.EXPAND");
        String[] arrays = {"FILES_RES_ID", "_track_files", "TITLES_RES_ID", "_track_titles",
                "DESCRIPTIONS_RES_ID", "_track_descriptions", "TRACK_TYPES_RES_ID", "_track_types"};
        // Reads the array in pairs of extra key and name suffix. For example, "Audio623878" with
        // "_track_files" looks up R.array.Audio623878_track_files.
        for (int i = 0; i < arrays.length; i += 2)
            intent.putExtra(EXTRA + arrays[i], context.getResources().getIdentifier(screen + arrays[i + 1], "array", context.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The seed has only an id and a folder; expansion is expected to fill in its items.
     */
    static Playlist seed(String screen, String name) {
        return new Playlist.PlaylistExpander(screen, name).build();
    }

    /**
     * Joins titles with "|" and tags live items, e.g. "Live radio(live)|".
     */
    static String titles(Playlist playlist) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++)
            titles.append(playlist.getItem(i).title).append(playlist.getItem(i).source.isLive() ? "(live)|" : "|");
        return titles.toString();
    }

    /**
     * The three tracks from the resource arrays, followed by Episode 2 and then Episode 1.
     */
    static final String EXPANDED_TITLES = "Tuning tone|Song|Live radio(live)|Episode 2|Episode 1|";

    @Test
    public void loadExpandSaveAndLoadAgain() throws Exception {
        String screen = "Audio623878";
        IntentService manager = manager(Audio623878_PlaylistManager.class, screen);
        Intent notLoaded = run(manager, screen, "LOAD", "Audio623878_playlist.json");
        assertTrue(notLoaded.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        // No file has been saved yet, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(seed(screen, "Audio623878/playlist_1"));
        // The service's playlist and the manager's current playlist are the same object;
        // assertSame below requires the service to still hold the expanded one.
        Audio623878_PlaylistManager.setCurrentPlaylist(service.getPlaylist());
        run(manager, expand(screen, "Audio623878_playlist.json"));
        // Expansion broadcasts before saving, in that order.
        assertTrue(received.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
        assertTrue(received.get(1).getAction().endsWith("PLAYLIST_SAVED"));
        assertEquals(PlaylistStatus.SAVED, Audio623878_PlaylistManager.readStatus((android.content.ContextWrapper) context));
        Playlist expanded = Audio623878_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED_TITLES, titles(expanded));
        // Index 3 is Episode 2, whose address points at the content server.
        assertEquals("http://localhost:8080/episode2.wav", expanded.getUri(3));
        assertSame(expanded, service.getPlaylist());

        // With no current playlist, the next LOAD has to read the saved file.
        Audio623878_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(manager, screen, "LOAD", "Audio623878_playlist.json");
        assertTrue(loaded.getAction().endsWith("PLAYLIST_LOADED"));
        Playlist reloaded = Audio623878_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED_TITLES, titles(reloaded));
        assertTrue(reloaded.isSameAs(expanded));
        // The reloaded playlist keeps the seed's folder and counts as the same playlist as the
        // expanded one.
        assertEquals("Audio623878/playlist_1", reloaded.folder);
    }

    @Test
    public void staleFileAndCancelAreReported() throws Exception {
        String screen = "Audio623878";
        IntentService manager = manager(Audio623878_PlaylistManager.class, screen);
        Audio623878_PlaylistManager.setCurrentPlaylist(seed(screen, "Audio623878/playlist_1"));
        run(manager, expand(screen, "Audio623878_playlist.json"));
        // The 5 ms pause makes the saved file older than the 1 ms maximum age set below, so the
        // load reports STALE.
        Thread.sleep(5);
        Intent load = new Intent("com.welrano.bandams.Audio623878.PlaylistManager.action.LOAD");
        load.putExtra(EXTRA + "FILENAME", "Audio623878_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        Intent stale = run(manager, load);
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The cancel goes through onStartCommand. The test expects it to affect both the next
        // expand and the next load.
        manager.onStartCommand(new Intent("com.welrano.bandams.Audio623878.PlaylistManager.action.CANCEL"), 0, 1);
        assertEquals("CANCELLED_EXPANDING", run(manager, expand(screen, "Audio623878_playlist.json")).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion sends its one status broadcast and no PLAYLIST_SAVED.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_LOADING", run(manager, screen, "LOAD", "Audio623878_playlist.json").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void otherManagersExpandSaveAndLoad() throws Exception {
        // Some managers take the seed through setCurrentPlaylist and others through
        // setLoadedPlaylist; each is seeded before its expansion runs.
        Audio623549_PlaylistManager.setCurrentPlaylist(seed("Audio623549", "Audio623549/playlist_6"));
        Audio623879_PlaylistManager.setCurrentPlaylist(seed("Audio623879", "Audio623879/playlist_2"));
        Audio623881_PlaylistManager.setLoadedPlaylist(seed("Audio623881", "Audio623881/playlist_3"));
        Audio623883_PlaylistManager.setLoadedPlaylist(seed("Audio623883", "Audio623883/playlist_4"));
        Audio623884_PlaylistManager.setCurrentPlaylist(seed("Audio623884", "Audio623884/playlist_5"));
        // Each row gives the manager class, its screen id and the number in its playlist folder
        // name.
        Object[][] managers = {{Audio623549_PlaylistManager.class, "Audio623549", 6}, {Audio623879_PlaylistManager.class, "Audio623879", 2},
                {Audio623881_PlaylistManager.class, "Audio623881", 3}, {Audio623883_PlaylistManager.class, "Audio623883", 4},
                {Audio623884_PlaylistManager.class, "Audio623884", 5}};
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (Object[] m : managers) {
            @SuppressWarnings("unchecked")
            IntentService manager = manager((Class<? extends IntentService>) m[0], (String) m[1]);
            String file = m[1] + "_playlist.json";
            service.setPlaylist(seed((String) m[1], m[1] + "/playlist_" + m[2]));
            run(manager, expand((String) m[1], file));
            assertTrue(m[1] + " " + received, received.get(received.size() - 1).getAction().endsWith("PLAYLIST_SAVED"));
            // Titles are read from the service's playlist, a different seed from the one the
            // manager was given above, so expansion must show up in whatever playlist the service
            // holds.
            assertEquals(EXPANDED_TITLES, titles(service.getPlaylist()));
            assertTrue(run(manager, (String) m[1], "LOAD", file).getAction().endsWith("PLAYLIST_LOADED"));
            // A separate loader reads the saved file as a check that does not depend on the
            // manager.
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(context, file);
            assertEquals(EXPANDED_TITLES, titles(loader.getPlaylist(context)));
        }
    }

    @Test
    public void playlistIdentityAndIndexRules() {
        Playlist a = seed("Audio623878", "Audio623878/playlist_1");
        // Playlists with the same id and folder count as the same, while a different id or null
        // does not. matches is still false for two such seeds, so the two checks differ.
        assertTrue(a.isSameAs(seed("Audio623878", "Audio623878/playlist_1")));
        assertFalse(a.isSameAs(seed("Audio623879", "Audio623878/playlist_1")));
        assertFalse(a.isSameAs(null));
        assertFalse(a.matches(seed("Audio623878", "Audio623878/playlist_1")));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        expander.withResources(RuntimeEnvironment.getApplication(), R.array.Audio623878_track_files, R.array.Audio623878_track_titles,
                R.array.Audio623878_track_descriptions, R.array.Audio623878_track_types);
        Playlist p = expander.build();
        assertEquals("Tuning tone|Song|Live radio(live)|", titles(p));
        // A new playlist has no current track, and out-of-range indexes give null or false rather
        // than throwing.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(3));
        assertNull(p.getUri(-1));
        assertFalse(p.isValidIndex(-1));
        assertEquals(1, p.indexOf("http://localhost:8080/song.wav"));
        assertEquals(-1, p.indexOf("missing"));
        // The asset track and the live track are not downloadable; only "Song" is.
        assertTrue(p.getItem(0).isAsset() && !p.getItem(0).isDownloadable());
        assertTrue(p.getItem(1).isDownloadable() && !p.getItem(2).isDownloadable());

        // From index -1, a manual advance goes to 0. Previous at 0 stays at 0, and with the
        // default repeat mode, advancing at the last index stays at 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.playPrevious();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0. ONE_TRACK holds the index only when a track completes; a
        // manual advance still moves from 0 to 1.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void feedItemsWithoutEnclosureAreSkipped() throws Exception {
        String feed = "<rss><channel><title>c</title><item><title>A</title><description>a</description>"
                + "<enclosure url=\"http://h/a.mp3\"/></item><item><title>B</title></item></channel></rss>";
        // Item B has no enclosure and is dropped, and a channel with no items gives an empty list.
        List<AudioItem> items = Playlist.parseFeed(new ByteArrayInputStream(feed.getBytes("UTF-8")));
        assertEquals(1, items.size());
        assertEquals("A", items.get(0).title);
        assertEquals("a", items.get(0).description);
        assertEquals("http://h/a.mp3", items.get(0).uri);
        assertEquals(0, Playlist.parseFeed(new ByteArrayInputStream("<rss><channel/></rss>".getBytes("UTF-8"))).size());
    }
}
