/*
 * Tests AudioService under Robolectric by sending it start intents and checking the broadcasts it
 * emits and the state it reports. setUp constructs a Host for its side effects: it starts the
 * content server, mounts storage, makes every track last 1000 ms and clears failingMedia. setUp
 * then records one extra from each local broadcast into events, reaches the service through its
 * binder and builds a three-track playlist from the Audio623878 resource arrays. Each test drives
 * playback through send(), or through looper idling that advances the clock, and then asserts on
 * events and the service's getters.
 */
package com.welrano.bandams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * One string per broadcast, in arrival order; several assertions compare its whole toString,
     * so the order of broadcasts matters.
     */
    final List<String> events = new ArrayList<>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // The object itself is discarded; only the constructor's setup is needed, and it must come
        // before the first track is prepared.
        new Host();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction("com.welrano.bandams.broadcast." + action);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Maps each action to the one extra worth recording. STATE_CHANGED is tested
                // first. NOW_PLAYING_TEXT_CHANGED does not end with it and falls to the
                // TEXT_CHANGED branch, and POSITION_CHANGED falls through to SEEK_POSITION.
                String extra = intent.getAction().endsWith("STATE_CHANGED") ? "STATE"
                        : intent.getAction().endsWith("TEXT_CHANGED") ? "NOW_PLAYING_TEXT"
                        : intent.getAction().endsWith("ERROR") ? "ERROR_MESSAGE" : "SEEK_POSITION";
                // String.valueOf turns a missing extra into the text "null", so a broadcast
                // without the expected key still leaves an entry.
                events.add(String.valueOf(intent.getExtras().get("com.welrano.bandams.extra." + extra)));
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Binds with the START action and unwraps the ServiceBinder, so the tests call the
        // instance the binder refers to.
        service = ((ServiceBinder<AudioService>) created.onBind(new Intent(AudioService.ACTION_START))).serviceRef.get();
        // Three tracks: "Tuning tone" as an asset, "Song" at an http address, and "Live radio" as
        // a live stream, at indexes 0 to 2.
        playlist = new Playlist.PlaylistExpander("Audio623878", "Audio623878/playlist_1").withResources(context,
                R.array.Audio623878_track_files, R.array.Audio623878_track_titles,
                R.array.Audio623878_track_descriptions, R.array.Audio623878_track_types).build();
    }

    /**
     * Calls onStartCommand directly with start id 1, then idles the main looper so posted playback
     * work and broadcasts finish before the caller asserts. A trackIndex of -1 leaves out
     * TRACK_INDEX, so the service acts on its current track.
     */
    void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex != -1)
            intent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The now-playing text comes first, then the Preparing and Playing states.
        assertEquals("[Tuning tone, Preparing, Playing]", events.toString());
        // Track 0 is an asset, so it plays without streaming; the 1000 ms duration is the length
        // Host gives every track.
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The last recorded event is the SEEK_POSITION extra of the POSITION_CHANGED broadcast,
        // "500".
        assertEquals("500", events.get(events.size() - 1));
        assertTrue(service.getPosition() >= 500);
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsWithRepeatOff() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals("Song", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void completedTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Advancing 1100 ms passes the 1000 ms track length once, so exactly one completion fires;
        // with ONE_TRACK, track 1 starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With repeat off, a completion moves from 1 to 2. At the last track the next completion
        // leaves the index at 2 and stops playback.
        assertEquals(2, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // ALL_TRACKS wraps a completion at index 2 around to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorIsBroadcastAndStops() {
        // Host's media info provider compares each source with this address and schedules error
        // (1, -1004) 10 ms into playback. It must be set before track 2, whose address it is, is
        // played.
        Host.failingMedia = "http://localhost:8080/stream";
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        // 50 ms covers the 10 ms offset of the scheduled error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Playback starts, then the error stops it, and the error message carries both codes.
        assertEquals("[Live radio, Preparing, Playing, Stopped, Unable to play the track (error 1, -1004)]", events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistFirst() throws Exception {
        // Writes the playlist to the file that the load intent names, so the manager can read it
        // later.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio623878_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra("com.welrano.bandams.extra.TRACK_INDEX", 1);
        play.putExtra("com.welrano.bandams.extra.PLAYLIST_ID", "Audio623878");
        play.putExtra("com.welrano.bandams.extra.TITLE", "Song");
        Intent load = Audio623878_PlaylistManager.createLoadIntent(context, "Audio623878_playlist.json");
        play.putExtra("com.welrano.bandams.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), load, 0));
        // The service has been given no playlist here, so it is expected to show the title from
        // the intent, stay stopped and start the pending load intent.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song", service.getNowPlayingText());
        assertTrue(service.isStopped());

        // Robolectric records started services; the load intent sent through the PendingIntent
        // shows up here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Audio623878_PlaylistManager manager = Robolectric.buildService(Audio623878_PlaylistManager.class).create().get();
        // Calling onHandleIntent on the test thread runs the load synchronously; idling then
        // delivers its result to the service.
        manager.onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // The service then plays track 1 of the loaded playlist, which is "Song" at song.wav.
        assertEquals("http://localhost:8080/song.wav", service.getCurrentItem().uri);
        assertEquals("Audio623878", service.getPlaylist().id);
    }
}
