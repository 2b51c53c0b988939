package com.welrano.bandams;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    // The running service, for the playlist managers' static hooks
    private static volatile AudioService instance;
    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Called on a playlist manager's worker thread before it broadcasts the loaded playlist
    static void onPlaylistLoaded(Playlist playlist) {
        keepOnMainThread(playlist);
    }

    // Called on a playlist manager's worker thread with the playlist it expanded from
    static void onPlaylistExpanded(Playlist source) {
        keepOnMainThread(source);
    }

    private static void keepOnMainThread(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.keepPlaylist(playlist);
            }
        });
    }

    // A new copy of the playlist the service is on replaces it, on the same track
    void keepPlaylist(Playlist newPlaylist) {
        if (playlist != null && newPlaylist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            int index = newPlaylist.indexOf(playlist.getCurrentItem());
            if (index != -1)
                newPlaylist.setCurrentIndex(index);
            newPlaylist.playerState = playlist.playerState;
            playlist = newPlaylist;
        }
    }
}
