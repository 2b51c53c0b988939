/*
 * Robolectric tests of AudioCacheService. They cover download with autoplay, a repeated download,
 * delete, cancel, a failed download, saving and reloading the cache file, and merging an old cache
 * file. Commands are delivered by calling onStartCommand directly. Requests the service makes to
 * other services are taken from the application shadow and run by hand. Every broadcast name the
 * cache sends is collected in received, and the tests check those names together with each item's
 * CacheState.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String SONG = "http://localhost:8080/song.wav";
    static final String EPISODE = "http://localhost:8080/episode1.wav";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds only the last dotted segment of each action, so "...AudioCache.broadcast.DOWNLOADED"
     * is stored as "DOWNLOADED".
     */
    final List<String> received = new ArrayList<>();
    Host host;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver listens for the cache's six reply broadcasts before the service under test
        // is obtained.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction("com.welrano.bandams.AudioCache.broadcast." + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        cache = host.service(AudioCacheService.class);
    }

    AudioCacheService bind() {
        // A second, separate service instance is created. It is reached through its binder, as a
        // bound client would reach it.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        return ((ServiceBinder<AudioCacheService>) created.onBind(new Intent("com.welrano.bandams.AudioCache.action.START"))).serviceRef.get();
    }

    void send(String action, String url) {
        Intent intent = new Intent("com.welrano.bandams.AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra("com.welrano.bandams.extra.FROM_URI", url);
        // Called directly, so the command runs synchronously. Idling the main looper then delivers
        // any posted work and local broadcasts.
        cache.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void awaitReceived(String action) throws InterruptedException {
        // Polls at most 500 times with a 10 ms pause, about five seconds, idling the looper each
        // time. The failure message lists what did arrive.
        for (int i = 0; i < 500 && !received.contains(action); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(received.toString(), received.contains(action));
    }

    @Test
    public void downloadsAutoplaysAndDeletes() throws Exception {
        cache.selectCache("audio_cache.dat");
        host.run();
        Intent play = new Intent("com.welrano.bandams.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.welrano.bandams.extra.TRACK_INDEX", 1);
        Intent download = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        download.putExtra("com.welrano.bandams.extra.FROM_URI", SONG);
        download.putExtra("com.welrano.bandams.extra.AUTOPLAY", true);
        // The autoplay request is a PendingIntent that asks AudioService to play track index 1.
        download.putExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT", PendingIntent.getService(context, RequestCodes.next(), play, 0));
        cache.onStartCommand(download, 0, 1);
        // Straight after the command the item is only queued.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(SONG).state);

        // AudioService gets a playlist before the download finishes, so the autoplay intent has a
        // track 1 to play.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander("Audio623878", "Audio623878/playlist_1").withResources(context,
                R.array.Audio623878_track_files, R.array.Audio623878_track_titles, R.array.Audio623878_track_descriptions, R.array.Audio623878_track_types).build());
        host.run();
        assertTrue(received.contains("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(SONG).state);
        assertTrue(cache.isItemCached(SONG));
        File file = new File(cache.getCacheFilePath(cache.getCacheItem(SONG).fileName));
        // The cached file must be exactly the 16044 bytes served for SONG.
        assertEquals(16044, file.length());
        assertEquals(file.getPath(), AudioCacheService.findCachedFile(SONG));
        assertTrue(host.service(AudioService.class).isPlaying());

        // A second download of a cached URL only replies ALREADY_IN_CACHE and leaves the
        // foreground state.
        send("DOWNLOAD", SONG);
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        send("DELETE", SONG);
        // Deletion is asynchronous, so the test waits for its broadcast before it checks the file.
        awaitReceived("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(SONG));
        // After deletion the item is READY, not removed.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(SONG).state);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String stream = "http://localhost:8080/stream";
        send("DOWNLOAD", stream);
        // The download command starts a FileDownloader, whose intent is delivered here by hand.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(request, 0, 1);
        // Waits up to about five seconds for the transfer to report DOWNLOADING before cancelling.
        for (int i = 0; i < 500 && cache.getCacheItem(stream).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cache.cancelDownload(stream);
        // Cancelling sends a second intent to the downloader, delivered to the same instance with
        // start id 2.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
        // After 1.5 s the state must still be CANCELLED, so a late report from the stopped
        // transfer cannot change it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
        assertFalse(cache.isItemCached(stream));
    }

    @Test
    public void failedDownloadSetsError() throws Exception {
        // A URL with no file behind it must end in the ERROR state and broadcast.
        send("DOWNLOAD", "http://localhost:8080/missing.wav");
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem("http://localhost:8080/missing.wav").state);
        assertTrue(received.contains("ERROR"));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        cache.selectCache("audio_cache.dat");
        host.run();
        send("DOWNLOAD", SONG);
        host.run();
        Intent save = new Intent("com.welrano.bandams.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        save.putExtra("com.welrano.bandams.extra.FILENAME", "audio_cache.dat");
        cache.onStartCommand(save, 0, 2);
        // The save request is run synchronously by a separate saver instance.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        Thread.sleep(5);
        // a change made after the saver wrote the file, before its reply arrives, is saved later
        cache.setItemStatus(SONG, CacheItem.CacheState.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.contains("SAVED"));
        save.putExtra("com.welrano.bandams.extra.ONLY_IF_CHANGED", true);
        // Because of that change, an only-if-changed save must still start a saver.
        cache.onStartCommand(save, 0, 3);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService reloaded = bind();
        // The flag is set before the file is selected. Both it and the loaded SONG entry must be
        // cached afterwards.
        reloaded.setItemFlag(EPISODE, true);
        reloaded.selectCache("audio_cache.dat");
        host.run();
        assertTrue(received.contains("LOADED"));
        assertTrue(reloaded.isItemCached(SONG));
        assertTrue(reloaded.isItemCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, reloaded.getCacheItem(SONG).state);

        // a file that is not the current one loads, and can be loaded again
        AudioCacheSaver.save(context, "other_cache.dat", new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null));
        Intent load = new Intent("com.welrano.bandams.AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class);
        load.putExtra("com.welrano.bandams.extra.FILENAME", "other_cache.dat");
        reloaded.onStartCommand(load, 0, 1);
        host.run();
        assertNotNull(AudioCacheService.findCache("other_cache.dat"));
        // Loading the same file again must still start a service.
        reloaded.onStartCommand(load, 0, 2);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void mergeAndDeleteCacheTakesOverAnOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        // The old cache holds only EPISODE, flagged as cached. After the merge the current cache
        // must report it.
        old.setItemFlag("http://localhost:8080/episode1.wav", true);
        AudioCacheSaver.save(context, "Audio623878_cache.dat", old);
        cache.selectCache("audio_cache.dat");
        cache.mergeAndDeleteCache("Audio623878_cache.dat");
        host.run();
        assertTrue(cache.isItemCached("http://localhost:8080/episode1.wav"));
        // The old file is deleted asynchronously, so its removal is polled for about five seconds.
        for (int i = 0; i < 500 && context.getFileStreamPath("Audio623878_cache.dat").exists(); i++)
            Thread.sleep(10);
        assertFalse(context.getFileStreamPath("Audio623878_cache.dat").exists());
        // The current cache must stay registered after the merge.
        assertNotNull(AudioCacheService.findCache("audio_cache.dat"));
    }
}
