/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers such as isLoading can
 * read progress from any context. A load reads a stored playlist and, if it is recent enough,
 * makes it the shared static current playlist. An expand builds a new playlist from that current
 * one plus string-array resources, and can then save it. A cancel intent is handled in
 * onStartCommand before it is queued, and it flags the running loader or expander so the worker
 * path reports a cancelled status.
 */
package com.welrano.bandams;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio623884_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus. It is volatile because onHandleIntent writes it on
     * the worker thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel intent sets this flag, nothing in this class clears it, so every later load or
     * expand handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist. A
     * successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio623884_PlaylistManager() {
        super("Audio623884_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.welrano.bandams.Audio623884.PlaylistManager.";
    }

    /**
     * The actions route work in onHandleIntent and onStartCommand, and the broadcast actions go
     * through LocalBroadcastManager. STATUS is the preferences key, and APP_TAG is the preferences
     * file name.
     */
    private static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL",
            PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR",
            EXTRA_PREFIX = "com.welrano.bandams.PlaylistManager.extra.",
            EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            STATUS = "STATUS",
            APP_TAG = "com.welrano.bandams.Audio623884.PlaylistManager";

    /**
     * This is 24 × 60 × 60 × 1000, the default max age used when a load intent carries no max-age
     * extra.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    static Intent newLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio623884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //A max age of zero accepts the stored playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    //If max age is zero we don't care how old the playlist is
    private Playlist loadPlaylist(String filename, long max_age_millis)
    {
        // The loader is stored in the field before load runs, so a cancel arriving on the main
        // thread can flag it mid-read.
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistFile == null)
            return playlist;

        try {
            // The start time is taken before the read, so the age is measured against when the
            // request began.
            long loadStartTime = System.currentTimeMillis();
            playlistFile.load(this, filename);

            // A cancel returns null with the status still LOADING; an error reported by open is
            // ERROR_LOADING, which the PLAYLIST_NOT_LOADED broadcast carries.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            long age = loadStartTime - playlistFile.timestamp;
            // With a max age of 86400000 and a timestamp 90000000 ms before the start, the age
            // exceeds the limit and the result is STALE with null. A timestamp later than the
            // start gives a negative age and is also STALE. A max age of zero skips this check.
            if (max_age_millis > 0 && (age < 0 || age > max_age_millis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Only the fresh path builds the Playlist, and AudioService hears of it before
            // onHandleIntent broadcasts it.
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnfe){
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. Enum valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(APP_TAG, MODE_PRIVATE);
        if (prefs != null ){
            if (prefs.contains(STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    static void setCurrentPlaylist(Playlist newPlaylist){ currentPlaylist = newPlaylist; }

    /**
     * EXPANDING counts here, and it also counts as both loading and saving in the two helpers
     * below.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;}


    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename falls straight through to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)){

            setStatus(PlaylistStatus.SAVING);
            // The field now holds the saving loader, and onDestroy leaves it alone while the
            // status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            // Returning here skips the error path below, which is reached only on bad input or an
            // IOException.
            return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set before it is persisted, and broadcastError reads it to report the
        // failure.
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void saveStatus(String keyName, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(APP_TAG, MODE_PRIVATE);
        if (prefs != null ){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure happened. The filename
     * and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is set for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED, but the loader is left untouched while
        // the status is SAVING. A pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null))
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so readers see it at once, even when the filename check
            // right after switches it to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A load intent without the extra defaults to one day, while newLoadIntent always
            // passes zero.
            long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
            if (filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(filename, max_age);
            // This is checked after the load because a cancel on the main thread can flag the
            // loader mid-read. The sticky cancelled flag, or a cancelled expander left from an
            // earlier expand, also ends this load as CANCELLED_LOADING.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled() || (expander != null && expander.isCancelled()))){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, travels
            // in the broadcast.
            if (newPlaylist == null){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (newPlaylist != null){
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The shared playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist get the new one.
                currentPlaylist = newPlaylist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // An expand needs a playlist already made current by an earlier load or expand.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistID = original.id;

            // A missing id extra defaults to 0, which is not a valid resource id, so callers must
            // supply all four ids.
            int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs the flag and a filename that is not empty. A null filename passes this test,
            // but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if (original != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in the field before building, so onStartCommand or
                    // onDestroy can cancel it mid-build.
                    expander = new Playlist.PlaylistExpander(original.id, original.name);
                    if (expander != null) {
                        String descriptions[] = res.getStringArray(descriptionsID);
                        String titles[] = res.getStringArray(titlesID);
                        String files[] = res.getStringArray(filesID);
                        String trackTypes[] = res.getStringArray(trackTypesID);
                        expander.author = original.author;
                        expander.album = original.album;
                        expander.category = original.category;
                        expander.imageUrl = original.imageUrl;
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked before the null check, so a cancelled build reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and before the EXPANDED
                // broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save runs after the EXPANDED broadcast, so the status moves on from EXPANDED to
            // SAVING, then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
                savePlaylist(playlist, filename);

        } else if (ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist fails with ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //Cancellation is handled in onStartCommand
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect even while the worker is busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //Mark any load or save in progress as cancelled.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                //Cancel any expansion in progress.
                if (expander != null)
                    expander.cancel();
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling whatever is still pending or running.
                stopSelf();
            }
        }
        // The superclass queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
