/*
 * Drives one MediaPlayer over a Playlist object that it shares with the screens. onStartCommand
 * maps each action to play, pause, stop or a move through the list. play builds a new player per
 * track and prepares it asynchronously, and the prepared, completion and error callbacks move the
 * state on from there. State, text, track and error changes all leave through broadcast().
 * Playlist managers hand in reloaded copies through the static hooks, which post to the main
 * thread and reach the live service through the instance field.
 */
package com.welrano.bandams;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. It is started with the play, pause, stop,
 * next and previous actions, bound by the screens, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared or onError; only Playing and Paused mean
     * the player is prepared and can be queried or sought.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_START = "com.welrano.bandams.audio.action.START";
    static final String ACTION_PLAY = "com.welrano.bandams.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.welrano.bandams.audio.action.PAUSE";
    static final String ACTION_STOP = "com.welrano.bandams.audio.action.STOP";
    static final String ACTION_NEXT = "com.welrano.bandams.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.welrano.bandams.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.welrano.bandams.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.welrano.bandams.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.welrano.bandams.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.welrano.bandams.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.welrano.bandams.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Local broadcast actions; broadcast() adds CATEGORY_DEFAULT to each before sending.
     */
    static final String BROADCAST_STATE_CHANGED = "com.welrano.bandams.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.welrano.bandams.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.welrano.bandams.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.welrano.bandams.broadcast.ERROR";

    // The running service, for the playlist managers' static hooks
    private static volatile AudioService instance;

    // Set by the screens before each command; the service does not read it
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Used only while no playlist is set; once one is, getRepeatMode returns the playlist's own
     * repeatMode, and onCompletion reads that field too.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Null while no track is loaded; each play releases the old player and builds a fresh one.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * True only for a remote URI played with no cached copy; isStreaming also requires a state
     * other than Stopped.
     */
    private boolean streaming;
    /**
     * Read only in keepPlaylist, when a reloaded copy of the current list arrives while stopped.
     */
    private boolean resumeOnLoad;
    // A track to play once its playlist has been loaded (download and play)
    private String pendingPlaylistId;
    /**
     * -1 means the request gave no index; keepPlaylist plays the held index only if it is valid in
     * the loaded list.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Cleared again in onDestroy, so runnables posted by the static hooks skip a destroyed
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // A request naming a playlist other than the current one waits for that list to load.
            // Otherwise the checks run in order: a valid given index, then resuming a pause, then
            // restarting the current index. Example: index -1 while Paused resumes; index -1 while
            // Stopped with current index 2 plays track 2 from its start.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else if (playlist != null && playlist.isValidIndex(index)) {
                play(index);
            } else if (state == PlayerState.Paused) {
                resume();
            } else if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // With no playlist, next and previous are ignored.
            if (playlist != null) {
                int before = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action))
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                else
                    playlist.playPrevious();
                // At an end of the list, with nothing to repeat, the track goes on
                if (playlist.getCurrentIndex() != before)
                    play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    // The playlist is reloaded from its saved file; the track plays when it arrives
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Only one request waits; a second one before the load replaces both the id and the index.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null)
            setNowPlayingText(title);
        // The caller supplies the PendingIntent that triggers the reload; without one, nothing is
        // sent, and the wait ends only when a matching playlist reaches keepPlaylist.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will never deliver the playlist, so the wait is dropped
                // before the error goes out.
                pendingPlaylistId = null;
                broadcastError(e.toString());
            }
        }
    }

    private void play(int index) {
        // Releasing first keeps two tracks from sounding at once. The new player gets this
        // service's callbacks before a data source is set.
        releasePlayer();
        // The index is written into the shared playlist, so screens holding the same object see
        // the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String uri = currentItem.uri;
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // An empty or null folder uses the asset name as is; for example, folder "rock"
                // and uri "a.mp3" open "rock/a.mp3". The descriptor can be closed once
                // setDataSource returns.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? uri : folder + "/" + uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A downloaded track plays from the cache
                String cachedFile = AudioCacheService.findCachedFile(uri);
                // A cached copy takes precedence over the URI. A local path with no cache entry
                // plays without counting as streaming.
                streaming = cachedFile == null && currentItem.isRemote();
                player.setDataSource(cachedFile != null ? cachedFile : uri);
            }
            setState(PlayerState.Preparing);
            // prepareAsync returns at once; playback begins in onPrepared, or onError stops it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlayerState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // A pause in any other state, including Preparing, is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        // Reached only from the Paused branch of ACTION_PLAY, where the player is prepared.
        player.start();
        setState(PlayerState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    // The next track follows the repeat mode; past the last one, with repeat off, playback stops
    @Override
    public void onCompletion(MediaPlayer mp) {
        // If advance leaves the index as it was and repeat is off, playback stops. With any other
        // repeat mode, even an unchanged index is played again. Example: index 4 before and after,
        // repeat off, calls stop(); the same indexes with repeat on call play(4).
        int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        int index = playlist.getCurrentIndex();
        if (index != before || playlist.repeatMode != Playlist.RepeatMode.OFF)
            play(index);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        broadcastError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The shared playlist mirrors the state, so screens reading it see the same value.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.welrano.bandams.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null becomes empty, and this is the only writer after the "" start value, so
        // getNowPlayingText never returns null.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.welrano.bandams.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.welrano.bandams.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Receivers registered with the default category match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The screen's playlist object becomes the service's, so both share one current index
    public void setPlaylist(Playlist playlist) {
        // The player state is copied in, so the new list agrees with the service at once. A null
        // playlist is stored too, after which next, previous and play by index do nothing.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playerState = state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    // Idle: nothing is playing, paused or being prepared
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // In ms; -1 when nothing is playing or paused
    public int getPosition() {
        // The guard keeps these calls off a null or unprepared player.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    // In ms; -1 when unknown
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            // Listeners get the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.welrano.bandams.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    // Whether a playlist loaded later starts playing on its own
    public void setResumeOnLoad(boolean resumeOnLoad) {
        this.resumeOnLoad = resumeOnLoad;
    }

    // Called on a playlist manager's worker thread before it broadcasts the loaded playlist
    static void onPlaylistLoaded(Playlist playlist) {
        keepOnMainThread(playlist);
    }

    // Called on a playlist manager's worker thread with the playlist it expanded
    static void onPlaylistExpanded(Playlist playlist) {
        keepOnMainThread(playlist);
    }

    private static void keepOnMainThread(final Playlist playlist) {
        // The hooks run on a worker thread, while the player and fields are used on the main
        // thread, so keepPlaylist is posted there. instance is read when the runnable runs, so a
        // service destroyed in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null)
                    service.keepPlaylist(playlist);
            }
        });
    }

    /**
     * A new copy of the playlist the service is on replaces it, on the same track. A playlist
     * that a download-and-play request waits for is taken and its track played.
     */
    void keepPlaylist(Playlist newPlaylist) {
        if (newPlaylist == null)
            return;
        // A matching pending request takes precedence: the loaded list is installed whole, and it
        // plays only if the held index is valid, so -1 just installs the list.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            if (newPlaylist.isValidIndex(pendingTrackIndex))
                play(pendingTrackIndex);
        } else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
            int index = newPlaylist.indexOf(currentItem);
            if (index != -1)
                newPlaylist.setCurrentIndex(index);
            setPlaylist(newPlaylist);
            // Playback restarts here only when setResumeOnLoad asked for it and nothing is
            // playing, paused or preparing.
            if (resumeOnLoad && state == PlayerState.Stopped && newPlaylist.isValidIndex(newPlaylist.getCurrentIndex()))
                play(newPlaylist.getCurrentIndex());
        }
    }
}
