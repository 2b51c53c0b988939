/*
 * Runs a music screen that shows one playlist in a RecyclerView, drives AudioService through start
 * intents, and keeps the screen's controls in step with the service's broadcasts. The list either
 * comes from the Audio623878_PlaylistManager service (loaded from a saved file or expanded from
 * resources, and delivered back by local broadcast) or is built at once from resource arrays.
 * onStart binds AudioService and AudioCacheService and registers three local receivers, and onStop
 * undoes all of it; the field playlist is shared with the service whenever
 * isPlayingCurrentPlaylist holds. Context-menu actions set tracks as system sounds through a chain
 * of permission prompts, share text, and queue cache downloads. A background CacheSyncTask
 * reconciles each track's cache record with files on disk and with the service's play state.
 */
package com.welrano.bandams;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The screen is the click listener for its own control buttons and the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshList. Most playback decisions hinge on whether the
 * service currently holds this screen's playlist: if it does, the controls, seek bar and title
 * mirror the service; otherwise they show an idle state and prev/next only move the list's own
 * selection.
 */
public class Audio623878 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// Constants
    static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Shuffle and repeat modes live in this named preferences file, while the list scroll
     * position, player state and current track go to getPreferences, the activity's own private
     * file, so the two sets of keys never collide.
     */
    private static final String PREFS_NAME = "com.welrano.bandams.AudioActivity";

    /**
     * Path handed to every PlaylistExpander this screen builds, both for the fixed list in
     * onCreate and for the seed list in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Audio623878/playlist_1";
    /**
     * One file name ties the manager's LOAD, SAVE and EXPAND requests together, and it is also
     * baked into the reload intent that download-and-play passes along.
     */
    private static final String SAVED_PLAYLIST_FILE = "Audio623878_playlist.json";

    /**
     * These codes travel as pendingRequestCode and as the runtime permission request code, and
     * checkSaveAudio and onRequestPermissionsResult both map them back to a RingtoneManager type:
     * 1 gives TYPE_RINGTONE, 2 gives TYPE_NOTIFICATION, 3 gives TYPE_ALARM.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETRINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETNOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETALARM = 3;

    /**
     * Matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Defaults are enum constant names, so readShufflePref and readRepeatPref can turn a stored
     * string back into a constant with valueOf.
     */
    private static final String DEF_PLAYLIST_MODE = Playlist.PlaybackOrder.SEQUENTIAL.name();
    private static final String DEF_REPEAT_MODE = Playlist.RepeatMode.OFF.name();

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String CURRENT_TRACK_PREF = "currentTrack";
    private static final String LIST_POSITION_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";

    /**
     * Context-menu group IDs tell the action apart, while the item ID carries the track index.
     * TRACK_INFO_MENU_GROUP is tested with an if before the switch in onContextItemSelected, so it
     * would win over any switch case with the same value; the other groups sit in one switch with
     * PlaylistAdapter's group constants, where a duplicate value would stop it compiling.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    /**
     * IDs for the managed dialogs: GETTING_TRACK_INFO shows a spinner and its onPrepareDialog
     * starts the lookup, and TRACK_INFO shows the result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String START_PROGRESS_ANIM = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Intent extra keys shared with AudioService and AudioCacheService; the service side must use
     * the same strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.welrano.bandams.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.welrano.bandams.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.welrano.bandams.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.welrano.bandams.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.welrano.bandams.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.welrano.bandams.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.welrano.bandams.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.welrano.bandams.extra.AUTOPLAY";

    /**
     * Actions sent by AudioService through LocalBroadcastManager and routed to
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.welrano.bandams.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.welrano.bandams.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.welrano.bandams.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.welrano.bandams.broadcast.ERROR";

    private static final String RINGTONE_SET = "com.welrano.bandams.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.welrano.bandams.SetRingtoneService.ERROR";

    /**
     * Results broadcast by the playlist manager service and handled in PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.welrano.bandams.Audio623878.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_EXTRA_FILENAME = "com.welrano.bandams.PlaylistManager.extra.FILENAME";

// Persistent members
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * about the "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

// State members
    int displayNameId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Receivers are created and registered in onStart and set back to null in onStop; the null
     * checks there keep each from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the running sync so a newer sync or onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheListener sessionHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView trackTitleView;
    /**
     * Remember which sound action and which track a permission prompt is for across dialogs, the
     * system settings screen and the permission callback; -1 in either means nothing is pending,
     * and every path that ends the prompt resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;

// State transients
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * activeColor and inactiveColor are overwritten by applyTheme in onCreate before the
     * indicators are tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Gates for the context-menu entries and for the handlers behind them; the ringtone entry also
     * needs hasTelephony.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Flipped by progressBlinker on each tick to alternate the current-time text between shown and
     * hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while it is null showRefreshAction
     * only records progressStartPending.
     */
    private MenuItem refreshItem;
    private boolean retainedInstance;
    /**
     * progressStartPending defers the refresh spinner until the menu exists; needRefreshAction
     * decides whether the refresh item is shown at all; both survive recreation in the bundle.
     */
    private boolean progressStartPending;
    private boolean needRefreshAction;
    private boolean pendingAutoPlay;
    private boolean playlistExpandable;

// Transient members
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem trackInfoItem;
    BaseInfoTask trackInfoTask;
    /**
     * Volatile so a value written on another thread is seen by the main thread;
     * differsFromLastHtml compares against it before a stream lookup.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Registered in onStart and unregistered in onStop for the two outcomes SetRingtoneService
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this screen's playlist, so playback
     * started from another screen never moves this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            else if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must hold the name of a PlayerState constant; a missing or
                // unknown name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing resets progress to zero and already shows the pause button, before
                    // any audio is heard.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause starts the blinker so the frozen current time flashes; every other
                    // state calls stopBlinking, which leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart finds the view again before resetting it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title line is cleared, except when it already reads the
                        // no_track text, which is left standing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row's state icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are only applied while the seek bar is known; the same value
                // feeds the bar and the formatted time.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text is replaced by no_track. When the service is stopped, a non-empty
                // text is blanked unless the line currently shows no_track, in which case the new
                // text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of every track in the list off the main thread and returns
     * whether any record changed; onPostExecute then redraws the rows. A new instance is needed
     * per run, and startCacheSync and onStop cancel the previous one; the loops also check
     * isCancelled on each track so a cancel stops them between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        //<editor-fold desc="Description">
        Audio623878 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // This work is done off the main thread
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // When storage is unavailable every fileExists below is false, so a flagged track
                // loses its flag and a DOWNLOADED record drops back to NONE even if its file is
                // still on disk.
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();
                AudioItem currentItem;
                if (activity.audioService != null) {
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // the isSamePlaylist tests below keep every track in this list from being
                    // given a play state.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Tracks with no cache record skip the file checks and can only be
                            // touched by the play-state block further down.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                // Two repairs: a record flagged cached whose file is gone loses
                                // the flag; an unflagged DOWNLOADED record gets the flag when its
                                // file exists and is reset to NONE when it does not. In both
                                // DOWNLOADED outcomes the row is marked changed.
                                if (ci.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // While downloads are allowed, queued tracks are started here,
                                // but only downloadable ones that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isCurrent) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped. This runs even for tracks with no cache record.
                            if (isSamePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the file checks run; no play or queued
                    // state is touched.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.cacheFileExists(ci.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            // The boolean is boxed to Object here and cast back to Boolean in onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // This work is done on the main thread
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when some record changed and the task was not cancelled, and
            // only if the list and its adapter exist.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
        //</editor-fold>
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService must be worked out before the playlist field is replaced below. It compares
            // the service with the list this screen held before the broadcast, and is true when
            // the service has no playlist or the same one.
            boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            String action = intent.getAction();
            // A loaded list replaces the screen's list, but shuffle and repeat come from
            // preferences rather than the file, then the list goes to the service, the rows and
            // indicators are redrawn and the list is saved back with those modes.
            if (PLAYLIST_LOADED.equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio623878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateService) {
                        // Only when the service had no list or this screen's previous one is the
                        // service pointed at the new list; a service busy with another list is
                        // left alone.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the pause blink when the service already holds this list paused,
                    // since refreshPlaybackUi stops it.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio623878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING hides the spinner, other errors leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * audioService comes from the binder's serviceRef and can be null; each later step checks for
     * that. serviceBinding is left set here and is cleared by onStop along with serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this screen's list. When the service already holds the
                // same list, the screen adopts the service's instance and gives it to the adapter,
                // so both work on one object and index changes made by the service show in the
                // rows. A service with a different non-empty list is left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                    }
                }
                // An explicit auto-play track wins over pendingAutoPlay, which plays track 0.
                // Nothing here runs without a playlist; refreshList handles the auto-play once the
                // list arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * The connection selects the shared "audio_cache.dat", passes this screen's own cache file to
     * mergeAndDeleteCache, and only then starts the first sync, so the sync runs against the
     * selected cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeAndDeleteCache("Audio623878_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            sessionHolder = null;
        }

    };

    /**
     * Each tick toggles the current-time view and flips blinkOn; nothing happens while the view is
     * not yet known.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and reposts itself on the seek bar; once
     * playback is not playing it stops reposting. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Rebuild the track info dialog to reflect updates to the state
    //<editor-fold desc="ShowTrackInfo">
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Clearing the task and item first means a later onSaveInstanceState no longer records a
        // lookup in progress, so a recreated screen does not start it again. The dialog work is
        // posted to the main-thread handler, so this method can be called from any thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    //Remove old dialog to re-create it
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    //Initialize strings for the dialog
                    String eol = System.getProperty("line.separator");
                    String trackName = item.title;
                    String title = "";
                    // Stream statistics are added only when info is given and is not the empty()
                    // result; onPrepareDialog passes empty() for a URL that matches lastBadHtml.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        title = info.getSongTitle();
                        // A non-empty song title goes under the track title after a blank line,
                        // for example "Radio One", line break, line break, "Some Song"; an empty
                        // song title keeps the track title alone.
                        if (title.length() > 0)
                            trackName = item.title + eol + eol + title;
                        // Five lines joined by the platform line separator: online status, current
                        // and unique listeners, peak listeners, maximum listeners, bitrate.
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.online != 0 ? R.string.metadata_status_online
                                                                : R.string.metadata_status_offline));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(eol);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        title = sb.toString();
                    } else
                        trackName = item.title;
                    trackTitle = trackName;
                    trackShoutcast = title;
                    // Artist, album and year are blanked, so refreshTrackInfoViews hides those
                    // three sections for this dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // Resetting the scroll opens the dialog at its top, and showingTrackInfo makes
                    // onPrepareDialog fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //Show the dialog
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }
    //</editor-fold>

    //----------------------------------------------------------------------------------------------
    // checkSaveAudio
    //----------------------------------------------------------------------------------------------

    private void checkSaveAudio(int requestCode, int trackIndex) {
        // The request code and track are stored first because both the rationale dialog and
        // onRequestPermissionsResult read them from the fields rather than from these parameters.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied storage before, a confirm dialog explains first; otherwise
            // the system prompt is shown directly. Either way the answer arrives in
            // onRequestPermissionsResult under the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // The positive button reads pendingRequestCode, which matches
                            // requestCode unless another prompt replaced it while the dialog was
                            // open.
                            case DialogInterface.BUTTON_POSITIVE:

                                // Ask for permissions
                                ActivityCompat.requestPermissions(Audio623878.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Declining, or any other button, drops the pending action so nothing
                            // runs later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickHandler, cancelHandler);
            } else {

                // Ask for permissions
                ActivityCompat.requestPermissions(Audio623878.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted, so the action runs at once; for example request code 2
            // sets the track as the notification sound. Other codes do nothing, and the pending
            // values are cleared in every case.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETRINGTONE:
                    setAsAudioType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETNOTIFICATION:
                    setAsAudioType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETALARM:
                    setAsAudioType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; canWriteSettings is asked again because the settings screen
        // returns the same way whether or not access was granted. With access and a pending
        // action, the flow continues to the storage permission step, which may prompt again before
        // setAsAudioType runs.
        if (requestCode == REQUEST_WRITE_SETTINGS) {

            // If the pending request code and pending track index are set, prompt
            // the user for external storage permissions and set the audio track
            // as a sound if permission granted
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionTrack != -1)
                    checkSaveAudio(pendingRequestCode, pendingPermissionTrack);
            } else {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Called when the activity has detected the user's press of the back key. The <code>Activity</code> implementation of this method calls
     * <code>finish()</code> to close this activity (unless overridden). <code>Activity</code> subclasses can override this method to do nothing
     * (prevent the back key from leaving this screen) or ask the user whether to exit, etc.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // One listener serves every control button; each branch is chosen by view ID and needs a
        // bound service to start anything.
        if (view != null) {
            final int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always points the service at this screen's list, even if it was playing
                    // another one, and plays the list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, prev and next go to the service; otherwise
                // only the list's own selection moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {

                        // Prompt the user to refresh the playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {

                        // Prompt the user to refresh the playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two orders, each with its own toast.
                Playlist.PlaybackOrder playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    playlistMode = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaylistMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item ID is the track index set when the entry was added; -1 means the item is
        // not a track entry and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog then
        // starts the lookup. The event is reported handled even without a playlist.
        if (groupId == TRACK_INFO_MENU_GROUP) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(trackIndex);
                if (selected != null) {
                    trackInfoItem = selected;
                    showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            }
            return true;
        }
        switch (groupId) {
            case RINGTONE_MENU_GROUP:
                // The three sound actions share one chain: write-settings access first, which is
                // always granted below API 23, then storage permission in checkSaveAudio, then
                // setAsAudioType.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        checkSaveAudio(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETRINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETRINGTONE, trackIndex);
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        checkSaveAudio(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETNOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETNOTIFICATION, trackIndex);
                }
                break;

            case ALARM_MENU_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        checkSaveAudio(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETALARM, trackIndex);
                }
                break;

            case SHARE_MENU_GROUP:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            // buildNowPlayingText already wraps the text in listening_to; the
                            // display name is used if the result is empty.
                            String text = buildNowPlayingText(selected);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        DisplayNames.getName(this, displayNameId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Download-and-play builds a PLAY intent for the track (with playlist id, manager
            // prefix, title and a PendingIntent that reloads the saved list) and hands it, as a
            // PendingIntent, to the cache service to fire after the download. Fresh request codes
            // matter because, with flags 0, a PendingIntent whose request code and intent match an
            // earlier one (extras are not compared) is reused and keeps its old extras.
            case PlaylistAdapter.DOWNLOAD_AND_PLAY_GROUP:
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    // Non-downloadable tracks and live streams are skipped without any message.
                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.welrano.bandams.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio623878_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.welrano.bandams.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio623878_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILE);
                        playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPending != null) {
                            // With the cache service bound the queue call is direct; otherwise a
                            // DOWNLOAD intent carries the URI, autoplay flag and play
                            // PendingIntent to a freshly started service.
                            if (cacheService != null) {
                                cacheService.queueDownload(selected.uri, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case PlaylistAdapter.DOWNLOAD_GROUP:
                // Download the track
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(downloadIntent);
                        } else
                            cacheService.downloadFile(selected.uri);
                    }
                }
                break;

            case PlaylistAdapter.CANCEL_DOWNLOAD_GROUP:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null)
                        cacheService.cancelDownload(selected.uri);
                }
                break;

            case PlaylistAdapter.PLAY_GROUP:
            // Group 15 is handled exactly like PLAY_GROUP.
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case PlaylistAdapter.PAUSE_GROUP:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case PlaylistAdapter.STOP_GROUP:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case PlaylistAdapter.REWIND_GROUP:
                // Rewind the track
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track the service seeks to 0 and the cache record's size is
                    // set to 0; on another track only the size is reset, and only when the cache
                    // service is bound. Rows are redrawn when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case PlaylistAdapter.DELETE_DOWNLOAD_GROUP:
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        // Without a bound cache service the delete is sent as an intent to a
                        // started service.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.welrano.bandams.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(EXTRA_FROM_URI, selected.uri);
                            startService(deleteIntent);
                        } else
                            cacheService.deleteItem(selected.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Entries are added only for a valid index; the track-info entry also needs a non-null
        // item, while the sound and share entries are added regardless. Every entry uses the track
        // index as its item ID, which onContextItemSelected reads back.
        AudioItem item = null;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
            String title = null;
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                menu.add(TRACK_INFO_MENU_GROUP, trackIndex,
                         Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio, matching the check in
            // setAsAudioType.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, trackIndex,
                         Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(NOTIFICATION_MENU_GROUP, trackIndex,
                         Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) {
                menu.add(ALARM_MENU_GROUP, trackIndex,
                         Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
                menu.add(SHARE_MENU_GROUP, trackIndex,
                         Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio623878_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" theme name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; setContentView below supplies the layout it is expected to
        // inflate before the views are looked up.
        super.onCreate(savedInstanceState);

        // Set title
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio623878_activity_title);

        // Wire up the music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ID declared in their layout instead of
            // taking the stub's ID.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Find the player controls in their new location
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);


        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Assign the RecyclerView to a LayoutManager instance
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the theme
        if (displayNameId == -1)
            displayNameId = DisplayNames.getDisplayNameId(this);

        // Restore the state
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A lookup that was in progress at save time makes getTrackInfo true, which below
            // loads the saved list without letting it be expanded.
            getTrackInfo = trackInfoItem != null;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Restores the title line right away, before any service connection.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean(START_PROGRESS_ANIM);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // pendingAutoPlay always starts false here, so only autoPlayTrack can trigger auto-play on
        // this launch.
        pendingAutoPlay = false;

        // If the manager is already loading (for example, the screen was recreated mid-load), no
        // second request is sent; the pending broadcast delivers the list.
        if (!Audio623878_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Audio623878_track_types,
                                                        R.array.Audio623878_track_files);
            if (playlistExpandable) {

                // The playlist can change with each new feed release, so perform a
                // refresh unless re-attaching after a configuration change.
                needRefreshAction = true;

                // Load the playlist again if re-attaching, but don't expand it
                // unless the expansion is older than the specified max age
                long maxAgeMillis = !showingTrackInfo && !getTrackInfo ? 86400 * 1000 : 0;
                loadPlaylist(maxAgeMillis);
            } else {

                // Load the current playlist and notify the fragments
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = PLAYLIST_NAME;
                builder = builder.withResources(
                                        this,
                                        R.array.Audio623878_track_files,
                                        R.array.Audio623878_track_titles,
                                        R.array.Audio623878_track_descriptions,
                                        R.array.Audio623878_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh launch while loading, the flags are recomputed; on recreation they come
            // from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                   R.array.Audio623878_track_types,
                                                                   R.array.Audio623878_track_files);
            if (Audio623878_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, adLayout);

        // Remember the current display rotation
        Display currentDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null)
            displayRotation = currentDisplay.getRotation();

        // Set the colors
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                                            .setCancelable(true)
                                            .setView(trackInfoView)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                    // OK and cancel both clear showingTrackInfo so a
                                                    // later recreation does not reopen the dialog.
                                                    showingTrackInfo = false;
                                                }
                                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface arg0) {
                                                    showingTrackInfo = false;
                                                }
                                            })
                                            .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog)dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the spinner interrupts the running lookup and forgets it;
                        // when no task exists nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar; the icon is set only on API 11 and up.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when a refresh is wanted, and a spinner requested before
        // the menu was built starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showAd(this, adLayout);
    }

    @Override
    public void onDestroy() {

        // Stop getting track info
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Release the service
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first because the expanded list replaces the
                // adapter's contents.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:

                // Prepare the text to share
                String trackTitle = "";
                // Share text prefers the service's now-playing text, even when the service holds
                // another screen's list. For example, "Song A" from a remote item becomes
                // listening_to("Song A"), a space, then the item's URI; a no_track text counts as
                // empty.
                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    else
                        trackTitle = "";

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to,
                            DisplayNames.getName(this, displayNameId));

                // Launch the activity
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                handled = true;
                startActivity(intent);
                break;

            case R.id.goto_current_track:
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder playlistMode = Playlist.PlaybackOrder.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                // The repeat menu entries need a loaded playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
        // between a retain and the next pause.
        retainedInstance = false;
    }

    // Pushes the track info fields into the dialog's views while it is showing
    void refreshTrackInfoViews() {
        // Each of artist, album, year, stream statistics and description shows its heading,
        // divider and text only when the value is non-empty and hides all three otherwise; an
        // empty title shows track_has_no_title. The scroll is restored in a post so it runs after
        // layout, and only when a description is shown.
        if (showingTrackInfo && trackInfoView != null) {

            // Refresh the dialog content
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackArtist);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            content = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackAlbum);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            content = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackYear);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackShoutcast);
                    content.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            content = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (content != null) {
                    content.setText(trackDescription);
                    content.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (content != null)
                    content.setVisibility(View.GONE);
            }
        }
    }

    // Ends the pending lookup
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The track info dialog opens at its top
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fills the track info views from the fields each time the dialog is shown, including
            // after recreation.
            refreshTrackInfoViews();
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use a stream lookup unless the URL is the one in lastBadHtml, in
                // which case the dialog shows right away without statistics. Other tracks read
                // file metadata: assets through a file descriptor, everything else through the
                // URI.
                if (item.source.isLive()) {
                    if (differsFromLastHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio623878TrackLoadListener listener = new Audio623878TrackLoadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio623878MetadataCallback callback = new Audio623878MetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A lookup restored with the screen may come before its playlist.
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the URI joined to the playlist folder, for example
                            // folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the URI alone.
                            String uriFile = folder == null || "".equals(folder) ? uri : (folder + "/" + uri);
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uriFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Audio623878TrackInfoResetTask(this, item));
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up, so an error task is posted to the handler.
                if (handler != null)
                    handler.post(new Audio623878TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update the playlist mode sub menu
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Update the repeat mode sub menu
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETRINGTONE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                // The track comes from pendingPermissionTrack because the callback carries only
                // the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETNOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_SETALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsAudioType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED reloads the file with a 24-hour max age, and other statuses leave the
        // list as it is.
        super.onRestart();

        // Update ad content
        if (playlistExpandable) {
            AdHelper.resume();

            // Reload the playlist and notify the fragment(s)
            PlaylistStatus status = Audio623878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // Set the maximum age of the playlist to avoid unnecessary reloading
                long maxAgeMillis = 86400 * 1000;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember which track info was being fetched
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);

        // Save currently displayed track info for restoration later
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll position is captured only while the dialog is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        // Track progress bar
        outState.putBoolean(START_PROGRESS_ANIM, progressStartPending);

        // Track if we need to refresh the playlist
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Track status
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.welrano.bandams.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the download cache service, held from here so a stop before it connects unbinds it
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.welrano.bandams.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);

        // Register broadcast receiver to receive playback updates (service may not be bound yet)
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register broadcast receiver to receive ringtone set messages
        if (ringtoneReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(RINGTONE_SET);
            serviceFilter.addAction(RINGTONE_ERROR);
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, serviceFilter);
        }

        // Register broadcast receiver to receive playlist updates (service may not be bound yet)
        if (playlistReceiver == null) {
            IntentFilter listFilter = new IntentFilter(PLAYLIST_LOADED);
            listFilter.addAction(PLAYLIST_NOT_LOADED);
            listFilter.addAction(PLAYLIST_SAVED);
            listFilter.addAction(PLAYLIST_EXPANDED);
            listFilter.addAction(PLAYLIST_ERROR);
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, listFilter);
        }

        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        // Saving happens only for expandable lists, and not while the manager is already saving.
        // Unbinding and unregistering mirror onStart, so a later onStart binds and registers
        // again.
        super.onStop();
        if (playlistExpandable && !Audio623878_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blinking stops with the screen; the service connection starts it again.
        if (progressBlinker != null)
            progressBlinker.stop();
        // Cached views are dropped so the next onStart and the receivers look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int swatchId) {
        // -1 means no swatch color: the control background keeps its color and only applyTheme
        // runs.
        if (color != -1) {
            toolbarColor = color;

            // Apply toolbar color
            final LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(swatchId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // A negative index from the adapter is ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------
    // Private helper methods
    //----------------------------------------------------------------------------------------------

    //<editor-fold desc="Helpers">
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" with only the present parts, for example title
        // "Song", album "LP", no artist, year "1999" gives "Song (LP, 1999)"; a remote item adds a
        // space and its URI; with no title the URI alone is used. The result is always passed
        // through listening_to, so a null item gives listening_to with an empty string.
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else
                        text += year;
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void applyTheme(int color) {
        // -1 takes the active color from the toolbar theme's primary text color; any other value
        // is used as the color itself. The inactive color is the theme's secondary text color
        // derived from the active one, or the active color when no toolbar theme resolves.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
            activeColor = color;
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null)
            statusView.setTextColor(activeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator recolor them once a mode is applied.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null)
            totalText.setTextColor(activeColor);
    }

    private boolean canWriteSettings() {
        // Below API 23 write-settings access needs no grant, so this is true there.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The pending values survive the trip to the system settings screen and are read back in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Prompt the user for system settings permissions
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app rather
                            // than the general list; the result returns under
                            // REQUEST_WRITE_SETTINGS.
                            intent.setData(Uri.parse("package:com.welrano.bandams"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                                   clickHandler, cancelHandler);
    }

    private void setAsAudioType(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid index with an item,
        // not a live stream, and a phone radio when the type is a ringtone. Each failure shows its
        // own toast, and only a full pass starts SetRingtoneService, whose outcome comes back as
        // RINGTONE_SET or RINGTONE_ERROR. For example, a device without a phone radio can set a
        // notification sound but gets the wifi toast for a ringtone.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.source.isLive())
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSetTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {

                        // Set the selected file to the current ringtone or notification sound
                        String playlistFolder = playlist.folder;
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // Pass the item to set and the playlist folder (for asset URIs)
                        intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
                        intent.putExtra("com.welrano.bandams.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSetTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        // The same click handler receives both buttons and tells them apart by the button
        // constant.
        new AlertDialog.Builder(Audio623878.this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Hide the play button if playing
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Show the pause button if playing
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the URL is not the last one whose HTML could not be used
    private boolean differsFromLastHtml(String url) {
        // A null URL never differs; with lastBadHtml still null every non-null URL differs.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // False while the cache service is unbound or the name is empty; the full path comes from
        // the service.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    // Hand the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service's list is compared with the screen's playlist field, which both
                // callers have already set to newPlaylist. If the service's list does not match it
                // and is a different playlist altogether, the method returns without handing
                // anything over.
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's own index no longer points at the item it is playing, the
                    // item is looked up in the new list, first by item and then by URI. For
                    // example, a service at index 3 playing the item now at index 5 of the new
                    // list leaves the new list at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else
                            index = -1;
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a playing item missing from
                    // the new list leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so saveListPosition stores what the service is
                // actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no list at all gets the new list without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created and reused, so rapid mode taps replace its text instead of
            // queueing several toasts; empty messages show nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.welrano.bandams.Audio623878.PlaylistManager.action.SAVE", null, this,
                                   Audio623878_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, SAVED_PLAYLIST_FILE);
        // The list is handed over through the manager's static slot before the SAVE intent is
        // sent, so the service can read it when it handles the intent.
        Audio623878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String getSetTypeName(int ringtoneType) {
        int resourceId;
        // Only the three RingtoneManager types used by the menu are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else
            hasTelephony = true;
        return hasTelephony;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is stored even when the view is missing, so saved state and the no_track
        // comparisons elsewhere still see the current line.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service holding this list everything is reset: the bar is disabled and at
            // zero, both times read 0:00, the title shows no_track, blinking stops and the rows
            // are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the line is unset or shows
                    // no_track, so an error or status message already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 for position or duration means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second poller, which stops itself when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds this list;
                        // the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private static String getAnalyticsEvent() {
        // "Audio" lowercased plus "_event" gives "audio_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    private void playTrack(int trackIndex) {
        AudioItem item = null;
        // The list's current index is set even when playback then does not start.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so playback starts only when the adapter returns an
        // item for this index and the service is bound.
        item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next update look it up again.
            trackTitleView = null;
            // If the connection is gone, the screen binds again with the same play intent;
            // otherwise the controls are refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void stopBlinking() {
        // Forces the time visible because the blinker may stop in its hidden phase; nothing
        // happens while the view is not yet known.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise records the
        // request so onCreateOptionsMenu starts it.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else
            progressStartPending = true;
    }

    private void hideRefreshAction() {
        // Always clears the pending flag so a later menu build does not start the spinner.
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressStartPending = false;
    }

    private void setPlaylistMode(Playlist.PlaybackOrder playlistMode, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            // Both the screen's list and the service's list get the new order. The service's list
            // is shuffled on its own only when hasSameItems says it differs from the screen's
            // list.
            playlist.playbackOrder = playlistMode;
            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playlistMode;
            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                // commit writes the preference before returning, so getShuffleMode reads the new
                // mode right away.
                editPrefs.putString(PLAYLIST_MODE_PREF, playlistMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder playlistMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistMode) {
                // Shuffle keeps the same icon in both orders and is shown as on or off by color
                // alone.
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the list, the indicator and the preference, so
        // getRepeatMode, which reads the preference first, agrees with the service.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(REPEAT_MODE_PREF, repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                // OFF and ALL_TRACKS use the same icon, inactive and active color respectively;
                // ONE_TRACK switches to the repeat-one icon.
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void expandPlaylist() {
        // The manager is seeded, through its static slot, with an empty list carrying the path,
        // modes and ID before the EXPAND intent is sent. The intent carries the resource array
        // IDs, the save file and the save-after-expanding flag, and the outcome returns as
        // PLAYLIST_EXPANDED or PLAYLIST_ERROR.
        Intent intent = new Intent("com.welrano.bandams.Audio623878.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio623878_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.path = PLAYLIST_NAME;

        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio623878_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Set track resource IDs
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID",
                               R.array.Audio623878_track_files);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID",
                               R.array.Audio623878_track_titles);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio623878_track_descriptions);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                               R.array.Audio623878_track_types);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, SAVED_PLAYLIST_FILE);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
        startService(intent);
        showRefreshAction();
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Because the preference read falls back to DEF_REPEAT_MODE, the playlist and service
        // fallbacks below run only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = readRepeatPref();

        // Check the playlist first
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, DEF_REPEAT_MODE));
        return repeatMode;
    }

    private Playlist.PlaybackOrder readShufflePref() {
        Playlist.PlaybackOrder shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.PlaybackOrder.valueOf(prefs.getString(PLAYLIST_MODE_PREF, DEF_PLAYLIST_MODE));
        return shuffleMode;
    }

    private Playlist.PlaybackOrder getShuffleMode() {
        // As with repeat, the preference, or its SEQUENTIAL default, decides; the playlist and
        // service are consulted only when getPrefs returns null.
        Playlist.PlaybackOrder shuffleMode = readShufflePref();

        // Check the playlist first
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.playbackOrder;
            else if (audioService != null)
                shuffleMode = audioService.getPlaybackOrder();
            else
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shows the playlist in the list, restores the saved scroll position, then starts any pending
     * auto-play once both the playlist and the service exist.
     */
    // Reconciles the cache records of the tracks in the background
    private void startCacheSync() {
        // Cancels the previous sync first so only one task runs at a time; a fresh task is needed
        // because an AsyncTask executes only once.
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use and later swaps in the new list, then restores the scroll
     * position and restarts the cache sync for that list before any auto-play.
     */
    private void refreshList() {

        // Ignore if there's no list widget to update
        if (recyclerView == null)
            return;

        // Update the track list view adapter
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio623878));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        // Automatically start playback of the requested track, if any
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A service paused on this same playlist is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, auto-play of track 0 runs only when pendingAutoPlay
                // is set.
                if (!pendingAutoPlay)
                    return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void restoreListPosition() {
        int listPosition = 0;
        // Reads the activity's private preferences, not PREFS_NAME; a missing value scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listPosition = prefs.getInt(LIST_POSITION_PREF, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listPosition);
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file is
        // missing or older than maxAgeMillis, which triggers an expansion.
        Intent intent = new Intent("com.welrano.bandams.Audio623878.PlaylistManager.action.LOAD", null,
                                   this, Audio623878_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, SAVED_PLAYLIST_FILE);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS",
                               maxAgeMillis);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 from the layout manager, when no row is fully visible or the list is empty, is
            // saved as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1)
                listPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt(LIST_POSITION_PREF, listPosition);
                    if (playlist != null) {
                        // The player state and current index are saved with the scroll position
                        // only when a playlist exists.
                        editPrefs.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editPrefs.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds this screen's list, whatever its player state, including
        // paused and stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    //</editor-fold>
}
