/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the shared result in the static currentPlaylist. Each step records a PlaylistStatus
 * both in the volatile status field and in private shared preferences, so the static helpers such
 * as readStatus can report progress from any ContextWrapper. Results go out as local broadcasts
 * that carry the status, the filename or the playlist id. EXPAND and SAVE work on currentPlaylist,
 * so a LOAD or a setCurrentPlaylist call must come before them. CANCEL is handled on the main
 * thread in onStartCommand: it raises the cancelled flag and cancels the active loader or
 * expander, which the worker checks after each step.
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
 * Loads a Playlist, expands it from resources and saves it in the background.
 * The current status is kept in the shared preferences and reported through local broadcasts.
 */
public class Audio623878_PlaylistManager extends IntentService {

    /**
     * Set by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist, and read
     * by EXPAND and SAVE, so it carries a playlist from one request, or one service instance, to
     * the next.
     */
    private static Playlist currentPlaylist;

    /**
     * Used both as the shared preferences file name and, with a trailing dot, as the prefix
     * returned by getPackagePrefix; the action and broadcast strings start with this prefix, while
     * the extras use a different one.
     */
    private static final String PACKAGE = "com.welrano.bandams.Audio623878.PlaylistManager";
    private static final String ACTION_LOAD = "com.welrano.bandams.Audio623878.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.welrano.bandams.Audio623878.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.welrano.bandams.Audio623878.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.welrano.bandams.Audio623878.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.welrano.bandams.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.welrano.bandams.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.welrano.bandams.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which still fits in an int before being widened to long;
     * it is the default only when a LOAD intent has no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Key under which the status is stored as the enum constant's name.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Set in onCreate, so no broadcast may be sent before the service is created; all broadcasts
     * stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Both fields are volatile because the worker thread replaces them while onStartCommand and
     * onDestroy read and cancel them on the main thread; savePlaylist also reuses loader for
     * writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status set; broadcastError and broadcastPlaylistNotLoaded send
     * its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, in onStartCommand, so once a CANCEL arrives it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio623878_PlaylistManager() {
        super("Audio623878_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise Enum.valueOf turns the stored
     * name written by writeStatusPref back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_PREF)) {
                final String s = settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
                status = Enum.valueOf(PlaylistStatus.class, s);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving here, because an expand may be followed by a
     * save of the expanded playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an intent for action LOAD with the given file name. A maximum
     * age of 0 loads the playlist no matter how old it is.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Addresses this service explicitly; the 0L extra disables the age check in loadPlaylist,
        // whereas leaving it out would give the one-day default.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio623878_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio623878_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier request is still running on the worker; onHandleIntent later ignores the queued
     * CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist reads this state through isCancelled once load returns, and
                    // onHandleIntent then reports CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // stop any loading or expanding that is still running
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ( (loader.isPending()) || (loader.isRunning()) )) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && ( (expander.isPending()) || (expander.isRunning()) )) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent the value passed to {@link #startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored, so no status is written and nothing is broadcast.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default age is one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

            // A null or empty name sets ERROR_LOADING; the error broadcast then carries no
            // filename extra, because broadcastError skips a null name.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                // had a problem with the filename
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING), and
            // on success it has already passed the playlist to AudioService.
            Playlist p = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel that arrives during the load overrides whatever status loadPlaylist set,
            // and the result is dropped without becoming currentPlaylist.
            if ((cancelled) || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // did I get the p and did it load correctly?
            if (p != null) {
                // The not-loaded broadcast carries the status loadPlaylist left, for example STALE
                // when the file is older than maxAgeMillisecs.
                broadcastPlaylistLoaded(p, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static field is copied into a local, so a setCurrentPlaylist call during the
            // expand does not change which playlist gets expanded.
            Playlist p = currentPlaylist;
            if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            boolean saveAfterExpanding = false;

            // Kept separately so the error broadcasts further down can name the playlist.
            final String playlistId = p.id;

            // get the resource ids of the track arrays
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // An empty filename forces saveAfterExpanding to stay false; otherwise the extra
            // decides, and savePlaylist rejects a null name with ERROR_SAVING.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (!("".equals(filename))) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // done with getting intent stuff
            // now do the actual expanding
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else if (p != null) {
                Resources r = getResources();
                if (r != null) {

                    // Stored in the field before addTracks runs, so onStartCommand or onDestroy
                    // can cancel it while it works.
                    expander = new Playlist.PlaylistExpander(p.id, p.name);

                    if (expander != null) {

                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // copy over the stuff from p
                        expander.author = p.author;
                        expander.info = p.info;
                        expander.description = p.description;
                        expander.imageUrl = p.imageUrl;


                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during addTracks discards the built playlist: it is neither broadcast nor
            // saved.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService, currentPlaylist and the broadcast all get the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // The save uses the filename from the EXPAND intent, and it moves the status on
                // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again once its input checks pass; this earlier call marks
            // the request before those checks.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the loaded playlist, or null when it fails, is stale, is missing or is cancelled; a
     * cancel leaves the status at LOADING for onHandleIntent to replace. now is taken before load,
     * so the time spent reading is not added to the age. Example: with maxAge 86,400,000 and a
     * timestamp 90,000,000 ms before now, age exceeds maxAge and the result is STALE; a timestamp
     * later than now gives a negative age, which is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            // This local shadows the field and is non-null only when an exception was caught,
            // which turns the result into null.
            PlaylistStatus status = null;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // cancelled or error; an error is ERROR_LOADING.
                    if (loader.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = now - loader.timestamp;
                // a maxAge of 0 or less disables the age check
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent's cancel check, so it can
                // receive a playlist that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
                return null;
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the preference in step, so readStatus in other components sees the same
     * value the broadcasts carry.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS_PREF, status);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PACKAGE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the playlist just announced.
            currentPlaylist = playlist;
            // always reply with filename
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // always reply with status and filename
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for loads: the expanded playlist replaces currentPlaylist before
            // receivers hear about it.
            currentPlaylist = playlist;
            // always reply with playlist id
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Save playlist to the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                // something went wrong
                return;
            }

            try {
                loader.save(this, filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // something went wrong
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
                return;
            }

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            return;
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }

    }

    public static String getPackagePrefix() {
        // Returns, for example, "com.welrano.bandams.Audio623878.PlaylistManager.".
        return PACKAGE + ".";
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name is always included; filename and playlistId are added only when non-null, so
     * receivers must handle missing extras.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // always reply with status
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
