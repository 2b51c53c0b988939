/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: a load
 * intent reads a persisted playlist file, an expand intent builds a larger playlist from the
 * current one plus string-array resources, and a save intent writes the current playlist to a
 * file. Each step records its progress as a PlaylistStatus in a field and in private
 * SharedPreferences, so other components can poll it through the readStatus-based helpers. Results
 * go out as local broadcasts that carry only a filename, playlist id or status name, while the
 * playlist itself is shared through the static currentPlaylist. Cancel requests are handled in
 * onStartCommand on the main thread and flag the loader or expander while onHandleIntent is still
 * working.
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
 * An {@link IntentService} subclass for loading, saving and expanding
 * playlists.
 */
public class Audio623879_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the load or save in progress; onStartCommand and onDestroy mark it CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; expand and save read it, and a successful load
     * or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS, stored
     * as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.welrano.bandams.Audio623879.PlaylistManager";
    private static final String KEY_PREFIX = PREFS_NAME + ".";
    public static final String KEY_STATUS = "STATUS";

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    private static final String ACTION_LOAD = "com.welrano.bandams.Audio623879.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welrano.bandams.Audio623879.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.welrano.bandams.Audio623879.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.welrano.bandams.Audio623879.PlaylistManager.action.SAVE";

    // Maximum age (persisted playlist) in milliseconds
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    private static final String EXTRA_FILENAME = "com.welrano.bandams.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.welrano.bandams.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.welrano.bandams.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource ids of the string arrays an expand intent reads; a missing extra becomes 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions for broadcasts sent through LocalBroadcastManager, so only receivers in this app's
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.welrano.bandams.Audio623879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.welrano.bandams.Audio623879.PlaylistManager.broadcast.ERROR";

    public Audio623879_PlaylistManager() {
        super("Audio623879_PlaylistManager");
    }

    /**
     * Puts a max age of 0, so loadPlaylist skips the age check for this intent; the one-day
     * default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context cxt, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, cxt,
                Audio623879_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads the persisted playlist from the given file.
     *
     * @param resourceUri  name of the file to load
     * @param maxAgeMillis maximum age of the persisted playlist in milliseconds;
     *                     not checked when 0 or less
     * @return loaded playlist or null
     */
    private Playlist loadPlaylist(String resourceUri, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The time is taken before the file is read, so reading time does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, resourceUri);
            // A cancel returns null without changing the status, so the caller's LOADING stays
            // persisted; a failure is ERROR_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age
            // exceeds the limit and the result is STALE; a negative age, meaning a timestamp after
            // now, is STALE too.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // notify the streaming service of the loaded playlist
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives callers the persisted status without binding to the service; returns UNKNOWN when
     * nothing is stored, and valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cxt) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing all end in
     * ERROR_SAVING and an error broadcast; only a completed write sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together, so the broadcast status and the polled
     * status agree.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        persistStatus(KEY_STATUS, st);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously on the worker thread, so the status is on disk before the
        // broadcast that follows it is sent.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String fileName, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the current status name, which tells receivers which
        // failure or cancel occurred.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (currentPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, so they work from any component holding a context,
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper cxt) {
        return readStatus(cxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cxt) {
        PlaylistStatus status = readStatus(cxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // running work at once instead of waiting behind it; the cancel intent is still queued
        // afterwards and onHandleIntent ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone on destroy so the file write can finish; a running or
        // pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves the playlist on request and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the one-day limit applies; createLoadIntent sets 0, which
                // disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, PLAYLIST_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so CANCELLED_LOADING replaces whatever
                // status the load set.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (p != null) {
                    if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist gets the one whose id it received.
                        setCurrentPlaylist(p);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        // only id, not ALL playlist entries
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING after a
                    // cancelled loader.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so a later setCurrentPlaylist does not change which
                // playlist is expanded or whose id is reported.
                final Playlist toExpand = currentPlaylist;
                Playlist p = null;
                if (toExpand != null) {
                    String pId = toExpand.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String currPlaylistUrl = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the flag; an empty filename turns it off, while a null filename
                    // still passes and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(currPlaylistUrl) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;

                    } else if (toExpand != null) {
                        Resources rm = getResources();
                        if (rm != null) {
                            // The expander takes the current playlist's id, name and four
                            // defaults; the tracks come from the four resource arrays, and
                            // getStringArray throws Resources.NotFoundException for an id that
                            // names no array, such as the default 0.
                            expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

                            if (expander != null) {
                                String[] files = rm.getStringArray(filesResId);
                                String[] titles = rm.getStringArray(titlesResId);
                                String[] descriptions = rm.getStringArray(descriptionsResId);
                                String[] trackTypes = rm.getStringArray(trackTypesResId);

                                expander.defaultFile = toExpand.defaultFile;
                                expander.defaultDescription = toExpand.defaultDescription;
                                expander.defaultTitle = toExpand.defaultTitle;
                                expander.defaultTrackType = toExpand.defaultTrackType;

                                // actual expansion happens here
                                p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any playlist it built, so p is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pId);

                    } else if (p != null) {
                        // The status is persisted before the broadcast, so receivers polling
                        // readStatus see EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(p);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        // Saving comes after the expanded broadcast, so savePlaylist moves the
                        // status from EXPANDED to SAVING, then SAVED or ERROR_SAVING, and sends
                        // its own broadcast.
                        if (save) {
                            savePlaylist(p, currPlaylistUrl);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // has neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the inputs are checked; with no current playlist or no
                // filename, savePlaylist changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }
}
