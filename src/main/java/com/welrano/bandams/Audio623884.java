/*
 * Shows one playlist of audio tracks, drives a bound playback service and a bound download cache
 * service, and mirrors their state in the rows, seek bar, title and mode buttons. A fixed list is
 * built in onCreate from resource arrays; an expandable one comes from a playlist manager service
 * whose local broadcasts replace the shared playlist field and pass it to the adapter and the
 * player. onStart binds both services and registers three receivers, and onStop undoes each.
 * Shuffle and repeat persist in shared preferences and are reapplied to each new list; long-press
 * actions set system sounds, share, download, or show track details.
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
 * Serves as its own listener for the control buttons and for the adapter's item clicks and context
 * menus, so a row tap reaches onTrackClicked and a long press reaches onCreateTrackContextMenu,
 * both of which work on the shared playlist field.
 */
public class Audio623884 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio623884_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    /**
     * Lowercases the activity type and appends _event, giving audio_event.
     */
    private static String getEventName() { return ("Audio".toLowerCase() + "_event"); }

    private AudioService audioService;
    /**
     * serviceBound is set only by the connection callbacks; bindRequested records that bindService
     * was already called, so onStart and playTrackAt don't bind a second time while the connection
     * is pending. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheListener cacheListener;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService from onStart rather than waiting for the callback, so
     * onStop unbinds even a binding that never connected; the connected callback sets it true
     * again.
     */
    private boolean cacheBound;

    /**
     * Feature switches for the long-press menu and the share action; nothing in this class changes
     * them, so each action depends only on its own runtime checks.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * autoPlayTrack is the index from the AutoPlayTrack extra to start once both a playlist and
     * the service are present, -1 for none; autoPlayPending asks for index 0 instead. Whichever of
     * onServiceConnected or refreshPlaylistAdapter first sees both present consumes the request.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about this activity
     * with the key material.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() { return helper.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A titleColor of -1 means no color was picked, so toolbarColor and the controls background
     * keep their values; bodyTextColor goes to applyThemeColors either way, where -1 again selects
     * the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * -1 means not chosen yet. onCreate replaces it with DisplayNames.getDisplayNameId.
     */
    int displayNameId = -1;
    /**
     * Remember which sound action (request code 1 to 3) and which list row wait on a permission or
     * settings grant, so the flow can resume from onRequestPermissionsResult or onActivityResult;
     * every end, refusal or cancel resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, saved across rotation; several paths compare it with the
     * no_track string to decide whether the shown title may be replaced.
     */
    private String statusText;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and onCreate
     * uses the saved value to pick the maximum age of the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * pendingItem is the track whose details are being fetched and infoTask the task fetching
     * them; both are cleared when results arrive, the lookup fails, the spinner is cancelled or
     * the activity is destroyed. A non-null pendingItem is saved with the instance state.
     */
    AudioItem pendingItem;
    BaseInfoTask infoTask;

    /**
     * Compared with a live stream's uri by hasNewHtml, where a match skips the network lookup. It
     * is saved to and restored from the instance state, and volatile makes a write from any thread
     * visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * One Toast reused by showToast, so quick shuffle or repeat taps replace the visible text
     * instead of queueing a toast per tap.
     */
    private Toast toast = null;

    /**
     * refreshItem is the refresh menu item once the menu is built; progressRunning records a
     * refresh animation requested before that, which onCreateOptionsMenu starts late.
     * needRefreshAction keeps refresh in the menu and playlistExpandable says the list comes
     * through the manager service; the three flags survive rotation through the saved state.
     */
    private MenuItem refreshItem;
    private boolean progressRunning;
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    private CacheSyncTask cacheSyncTask;

    /**
     * Tints that applyThemeColors overwrites from the toolbar theme when it resolves.
     * defaultIconColor tints the play controls, time labels and any mode button that is on;
     * activeIconColor, from the theme's secondary text color, tints a mode button that is off.
     */
    private int toolbarColor;
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;

    private boolean retainingConfig;
    private int screenRotation = -1;

    /**
     * Connection to the playback service. On connect it keeps the instance, refreshes the
     * controls, reconciles the two playlists, runs any pending auto-play, then redraws the shuffle
     * and repeat buttons; all of these need the service, so none can run earlier in onStart.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            // get service instance
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            // The binder's serviceRef may yield null, which is why the steps below test
            // audioService again; updatePlaybackUi runs next so the controls match whatever the
            // service is already doing.
            serviceBound = true;

            // set up controls
            updatePlaybackUi();
            isVerboseLogging();

            // if playing current playlist and it's paused, start blinking
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            // Reconciles the lists: a non-empty service list that isSameAs ours replaces ours, so
            // both sides share one object and one current track; a null or empty service list
            // receives ours instead. A non-empty list that differs stays with the service and ours
            // stays local.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Starting position goes to 0, and since isCacheSyncNeeded always returns
                        // false, setResumeOnLoad receives false here and in the else branch.
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(isCacheSyncNeeded());
                        isCacheSyncNeeded();
                        // The adapter switches to the service's instance so row states follow the
                        // shared list; the cast relies on the PlaylistAdapter that
                        // refreshPlaylistAdapter installs.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // service needs to get playlist from this activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(isCacheSyncNeeded());
                }
                isCacheSyncNeeded();

                // A tapped index wins over autoPlayPending, and both are cleared after use so a
                // later reconnect doesn't start the track again. This runs only with a local
                // playlist; otherwise refreshPlaylistAdapter takes the request once a list loads.
                if (autoPlayTrack >= 0) {
                    // they touched an item, should auto-play this track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // should start playing at the beginning of the playlist
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Runs even without a playlist, redrawing the mode buttons from the stored
            // preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // a null check on it alone doesn't prove a live connection.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. On connect it selects the shared cache file, hands
     * this screen's own cache file name to mergeAndDeleteCache, then starts the sync task, which
     * does nothing unless audioCacheService is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio623884_cache.dat");
            isCacheSyncNeeded();
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheListener is dropped with the connection, while audioCacheService stays set
            // until onStop clears it.
            cacheBound = false;
            cacheListener = null;
            isCacheSyncNeeded();
        }
    };

    /**
     * Builds the controls, restores saved dialog, title and refresh state, then obtains a
     * playlist: a fixed list is built from resource arrays at once, while an expandable one is
     * requested from the manager service unless a load is already under way, in which case its
     * broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio623884_activity_title);

        // set up playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps the id given in the
        // music_controls layout; a null result hides the stub. Without the stub, the button
        // lookups below still run and simply find nothing.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons flips their
        // visibility on every state change; the other buttons only need this activity as their
        // click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // set up playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes never change the RecyclerView's own size, so adapter updates needn't
        // relayout the whole view. The recycler is dereferenced without a check, so the layout
        // must contain it.
        recyclerView.setHasFixedSize(true);

        // The same layoutManager is used by saveListPosition and restoreListPosition to read and
        // set the scroll row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (displayNameId == -1)
            displayNameId = DisplayNames.getDisplayNameId(this);

        // haveTrackInfo ends true when the track info dialog was showing or a lookup was saved in
        // flight; either makes the load below pass a maximum age of 0 rather than 24 hours.
        boolean haveTrackInfo;
        if (savedInstanceState != null) {
            haveTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveTrackInfo;
            // The key LastBad7Html matches the one onSaveInstanceState writes; both spellings must
            // change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // track info task may have been running - if so, we'll want to start it again
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup counts as track info too, so the playlist load below uses age 0.
            if (pendingItem != null)
                haveTrackInfo = true;

            // Restores the fields refreshTrackInfoViews reads, so a recreated dialog shows the
            // same text.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 so the description opens at its top when no offset was saved, as when
            // the dialog wasn't showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back at once, before the service reconnects and updates it.
            if (statusText != null)
                setTrackTitle(statusText);

            // Refresh state comes back as well, so a rotation during an expand keeps the refresh
            // item and its spinner.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveTrackInfo = false;
        }

        // get extras
        Intent intent = getIntent();
        if (intent != null) {
            // Row index to start automatically once the service and a playlist are ready; -1 when
            // the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Starting the manager only when it isn't already loading keeps a rotation from sending a
        // second request; the pending one still broadcasts its result to the receiver registered
        // in onStart.
        if (!Audio623884_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio623884_track_types, R.array.Audio623884_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours: that is the maximum age sent with the LOAD request on
                // a fresh start, and 0 is sent when track info was showing or being fetched.
                loadPlaylist(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously from four parallel resource arrays (files,
                // titles, descriptions, types) under the path Audio623884/playlist_5, carrying the
                // stored shuffle and repeat settings and this class's name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio623884/playlist_5";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio623884_track_files, R.array.Audio623884_track_titles, R.array.Audio623884_track_descriptions, R.array.Audio623884_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playbackOrder = getPlaybackOrder();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();

                // Attaches the adapter, restores the scroll position and starts the cache sync now
                // that a list exists.
                refreshPlaylistAdapter();
            }
        } else {
            // After a rotation the flags came from the saved state; only a fresh start recomputes
            // them, with needRefreshAction mirroring playlistExpandable.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio623884_track_types, R.array.Audio623884_track_files);

            // Restarts the spinner for an expand begun before the activity was recreated; with no
            // menu yet, the request is parked in progressRunning.
            if (Audio623884_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // volume controls adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad reuses the same container.
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            screenRotation = display.getRotation();

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady may call again later
        // with a picked color.
        applyThemeColors(-1);
    }

    /**
     * Created during construction on the UI thread, so it posts to that thread's looper;
     * showTrackInfo and the lookup failure paths use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Works out the two tints and applies them. With fallbackColor -1 the toolbar theme's primary
     * text color becomes defaultIconColor, or the previous value stays if the theme attribute
     * doesn't resolve; any other value is used directly. activeIconColor starts as
     * defaultIconColor and becomes the theme's secondary text color when the theme resolves.
     */
    private void applyThemeColors(int fallbackColor) {
        if (fallbackColor == -1) {
            // use the toolbar theme's text color
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fallbackColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
                defaultIconColor = fallbackColor;
            }
        } else {
            defaultIconColor = fallbackColor;
        }

        activeIconColor = defaultIconColor;
        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), defaultIconColor);
        }

        // Play controls and time labels take defaultIconColor; the shuffle and repeat buttons take
        // activeIconColor, which updateShuffleIndicator and updateRepeatIndicator later adjust per
        // mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null)
            track.setTextColor(defaultIconColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(defaultIconColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(defaultIconColor);
    }

    @Override
    protected void setContentView() {
        // Called by the base class to install the layout, which must hold the views onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    /**
     * First step of setting a sound on API 23 and up: stores the pending action and row, then asks
     * to open the system screen for modifying settings. OK launches it for a result handled in
     * onActivityResult; Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;

        // ask permission to change settings
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // start permission request activity
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens this app's own entry in that settings screen.
                        intent.setData(Uri.parse("package:com.welrano.bandams"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        };

        showConfirmDialog(prompt, handler, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; the cancel
     * listener covers dismissal by back press, so every exit either continues or clears the
     * pending action.
     */
    private void showConfirmDialog(String dialogText, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(dialogText).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step: with storage write already granted, setAsSound runs at once and the pending
     * fields are cleared; otherwise the permission is requested, after an explaining dialog when
     * the system says one is due. The result arrives in onRequestPermissionsResult under the same
     * request code, which names the sound type.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestValue = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain before showing request
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission
                                ActivityCompat.requestPermissions(
                                        Audio623884.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                };

                showConfirmDialog(prompt, handler, cancelListener);

            } else {
                // request permission without explaining
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code does
            // nothing but still clears the pending fields.
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast is created on first use, given
     * the text and shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it when sharing is off;
     * keeps refresh only when needRefreshAction is set and starts any refresh animation requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // remember this in case animation was started before onCreateOptionsMenu was called
            refreshItem = menu.findItem(R.id.refresh);
            // progressRunning is true only when startRefreshAnimation ran while refreshItem was
            // still null.
            if (progressRunning)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the stored settings each time the menu opens: SEQUENTIAL
     * checks shuffle off and any other order shuffle on; ONE_TRACK and ALL_TRACKS check their own
     * entries, and OFF or anything else checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code for the modify-settings screen, matched in onActivityResult; distinct from the
     * permission codes 1 to 3 handled in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the playlist position as their item id and the action as their
        // group id, matching onCreateTrackContextMenu. An id of -1 belongs to the superclass.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Group 6 is the track info entry: the item is parked in pendingItem and the progress
        // dialog shown, and onPrepareDialog starts the matching lookup.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem newItem = playlist.getItem(selectedIndex);
                if (newItem != null) {
                    pendingItem = newItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        // Set by the actions that start playback or a download.
        boolean logEvent = false;
        switch (groupId) {
            case 1:  // ringtone
                // Setting a sound needs permission to modify system settings first, then storage
                // write permission; each step stores the action and row so it can resume after the
                // user answers. Nothing happens while the feature switch is off.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_RINGTONE, selectedIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, selectedIndex);
                }
                break;

            case 2:  // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, selectedIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, selectedIndex);
                }
                break;

            case 3:  // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_PERMISSION_SET_ALARM_SOUND, selectedIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, selectedIndex);
                }
                break;

            // Shares getNowPlayingText for the row as plain text through the system send action; a
            // missing list or row shows an error toast instead and no intent is started.
            case 4:  // share
                if (shareEnabled) {
                    Intent chooserIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, DisplayNames.getName(this, displayNameId))
                                    : nowPlayingText;
                            chooserIntent = new Intent(Intent.ACTION_SEND);
                            chooserIntent.setType("text/plain");
                            chooserIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (chooserIntent != null)
                        startActivity(chooserIntent);
                }
                break;

            // Only downloadable, non-live rows qualify. A play intent for the playback service
            // carries the row index, player type, playlist id, manager prefix, title and a
            // PendingIntent that reloads the saved playlist file; wrapped in its own
            // PendingIntent, it goes to the cache service as the autoplay intent for this
            // download.
            case PlaylistAdapter.DOWNLOAD_AND_PLAY_GROUP:  // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // With flags 0 an existing PendingIntent for an equal intent and request
                        // code is returned with its old extras, so each PendingIntent here takes a
                        // new code from RequestCodes.next() to carry this row's values.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.welrano.bandams.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(SERVICE_TRACK_INDEX_KEY, selectedIndex);
                        playIntent.putExtra(SERVICE_PLAYER_TYPE_KEY, 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_MANAGER_PREFIX", Audio623884_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra(SERVICE_TITLE_KEY, title);
                        Intent loadIntent = Audio623884_PlaylistManager.newLoadIntent(this, "Audio623884_playlist.json");
                        playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent starts the service with the same uri and autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download with autoplay off, through the bound service or, when unbound, a
            // DOWNLOAD intent.
            case PlaylistAdapter.DOWNLOAD_GROUP:  // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; when it isn't bound the choice does
            // nothing.
            case PlaylistAdapter.CANCEL_DOWNLOAD_GROUP:  // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Group 15 is handled exactly like play now.
            case PlaylistAdapter.PLAY_GROUP:  // play now
            case 15:
                playTrackAt(selectedIndex);
                logEvent = true;
                break;

            // Acts only on the selected row of a list the service holds; otherwise the choice does
            // nothing. Resume-on-load is turned off before the pause request is sent.
            case PlaylistAdapter.PAUSE_GROUP:  // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Same guard as pause, then the service's stop action.
            case PlaylistAdapter.STOP_GROUP:  // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a row's stored progress. For the service's current row the player also seeks
            // to 0 and, with the cache bound, the record's size is set to 0; for any other row
            // only the record changes, which needs the cache service. Rows are redrawn only when
            // something changed.
            case PlaylistAdapter.REWIND_GROUP:  // reset cached progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or with a DELETE intent that
            // starts the service when it isn't bound.
            case PlaylistAdapter.DELETE_DOWNLOAD_GROUP:  // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.welrano.bandams.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            // Group ids not listed go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by id. Play hands this list to the service and starts at its
     * current index, 0 with no list; prev and next go through the service only when it holds this
     * list, otherwise they just move the list's selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(SERVICE_TRACK_INDEX_KEY, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(SERVICE_PLAYER_TYPE_KEY, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each change announced by a toast.
            if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted activeIconColor, SHUFFLE keeps the current icon
     * tinted defaultIconColor, and an unknown order gets the SEQUENTIAL look and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null)
            return;

        int color;
        switch (order) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeIconColor;
                break;
            case SHUFFLE:
                color = defaultIconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shuffles the local list, then applies the order to the service's list. The service's list is
     * reshuffled only when there is no local playlist or hasSameItems reports no match with the
     * local one.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        // The local list takes the order first and is reshuffled when shuffle is being turned on.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(order);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the enum name so loadPlaybackOrderPref can rebuild it with valueOf;
                // commit writes synchronously before returning.
                editor.putString(PLAYBACK_ORDER_NAME, order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF sets the plain repeat icon tinted activeIconColor; ONE_TRACK sets the repeat-one icon
     * and ALL_TRACKS the plain icon, both finally tinted defaultIconColor with SRC_IN; an unknown
     * mode gets the OFF look and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView == null)
            return;

        int color;
        switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeIconColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = defaultIconColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = defaultIconColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and to the local list, which may be separate objects, then
     * redraws the button and stores the choice for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYBACK_REPEAT_MODE_NAME, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ids for the managed dialogs: the progress dialog covers a running lookup and gives way to
     * the track info dialog once results arrive.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Each managed dialog is built once and then reused by the framework, which calls
     * onPrepareDialog before every show; that is where the lookup starts and the info views are
     * filled.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialogReturn;
        switch(dialogID) {
            case DIALOG_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled here; removing the dialog also makes
                        // the next showDialog build it afresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialogReturn = progress;
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach the
                // text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialogReturn = builder.create();
                break;
            default:
                dialogReturn = super.onCreateDialog(dialogID);
        }
        return dialogReturn;
    }

    private View trackInfoView;

    /**
     * For the progress dialog, picks the lookup by item kind: live streams query stream stats,
     * asset items read the asset's file descriptor, anything else reads the file at its uri. Each
     * task reports to a listener object; with no pending item an error task is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_PROGRESS:
                final AudioItem newItem = pendingItem;
                if (newItem != null) {
                    if (newItem.source.isLive()) {
                        // skip the stream if it last returned bad html
                        if (hasNewHtml(newItem.uri)) {
                            // hasNewHtml passes only a non-null uri that differs from lastBadHtml;
                            // a failing uri shows the title with empty stats instead of querying.
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio623884TrackLoadListener(this, newItem));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { newItem.uri });
                        } else {
                            // send empty info so we still show track title
                            showTrackInfo(newItem, ShoutcastInfo.empty());
                        }
                        // Returns before the file listener is built, since streams use a different
                        // listener type.
                        return;
                    }

                    Audio623884MetadataCallback listener = new Audio623884MetadataCallback(this, newItem);

                    if (newItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String fileName = newItem.uri;
                            // A lookup restored with the screen may come before its playlist.
                            String playlistPath = playlist != null ? playlist.folder : null;
                            // E.g. folder music and file a.mp3 give music/a.mp3; a null or empty
                            // folder leaves the bare file name.
                            String path = (playlistPath != null && !"".equals(playlistPath)) ? playlistPath + "/" + fileName : fileName;
                            // openFd throws an IOException for a missing asset, which the catch
                            // below turns into a reset.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clears the lookup and posts a reset task for the item to the
                            // handler, so it runs after this callback returns.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio623884TrackInfoResetTask(this, newItem));
                        }
                        return;
                    }

                    // get info from file
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    // Kept in infoTask so cancelling the spinner or onDestroy can cancel it.
                    infoTask = fileTask;
                    fileTask.execute(new String[] { newItem.uri });
                } else if (handler != null) {
                    // No item to look up: an error task is posted to run after this callback.
                    handler.post(new Audio623884TrackInfoErrorTask(this));
                }
                break;

            case DIALOG_TRACK_INFO:
                // Fills the info views from the fields each time the dialog is shown.
                refreshTrackInfoViews();
                break;
        }
    }

    // Pushes the track info fields into the dialog's views while it is showing
    void refreshTrackInfoViews() {
        // Works only while the dialog is flagged as showing and its view exists. The title always
        // shows, falling back to track_has_no_title; the artist, album, year, stream and
        // description sections each show heading, divider and text together when their field is
        // non-empty and hide all three otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore the saved scroll position once laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Before layout the ScrollView's child has no height, so an immediate
                        // scrollTo would clamp to 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    // Ends the pending lookup
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // The track info dialog opens at its top
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * True when the string is non-null and differs from lastBadHtml; with lastBadHtml null any
     * non-null string passes.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Turns stream stats into dialog text. With stats, the title becomes the item title, a blank
     * line and the current song when one is given, e.g. Station plus song Song gives Station, an
     * empty line, then Song; the stream section lists online status, current and unique listeners,
     * peak, max and bitrate on separate lines. Without stats only the item title stays. The
     * description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo result) {
        String shoutcastText;
        // The check is by identity: only the object ShoutcastInfo.empty() returns counts as no
        // stats.
        if (result != null && result != ShoutcastInfo.empty()) {
            // Uses the platform line separator between the stats lines and around the song title.
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = (item.title + lineSeparator + lineSeparator + result.getSongTitle());
            else
                trackInfoTitle = item.title;

            StringBuilder shoutcastBuilder = new StringBuilder();

            // status level
            shoutcastBuilder.append(getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));

            // current listeners
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));

            // peak listeners
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));

            // max listeners
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));

            // bitrate
            shoutcastBuilder.append(lineSeparator);
            shoutcastBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));

            shoutcastText = shoutcastBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, which hides their sections in
        // refreshTrackInfoViews.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap to the handler: remove the
     * spinner, fill the fields, reset the scroll, flag and show the track info dialog. Posting
     * makes the dialog work run on the UI thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Track info text shared by fillTrackInfo, refreshTrackInfoViews and the saved state; a null
     * or empty field hides its dialog section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;   // restore if user hides and then shows again

    /**
     * Saves the scroll position plus the list's player state and current track each time the
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's private preferences, 0 when
     * never saved; runs after each adapter set-up so a reload keeps the user's place.
     */
    private void restoreListPosition() {
        SharedPreferences mPreferences = getPreferences(MODE_PRIVATE);
        if (mPreferences != null) {
            int first = mPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION).
     * getPreferences is per activity, a different file from the one getPreferencesStore opens.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int last = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (last == RecyclerView.NO_POSITION)
                last = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", last);

                    // save state in case playlist in memory is lost
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning from stopped, an expandable list follows the manager's stored status: EXPANDED
     * starts a new expand, SAVED reloads with a 24-hour maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio623884_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Called by the base class when a deferred ad may load; it goes into the same container
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Handles the menu actions; handled stays false for the shuffle entries, so the base class
     * still receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sends the service's stop action when connected; the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            case R.id.refresh:
                // save list position so it'll still be there after reloading
                saveListPosition();

                // expandPlaylist also starts the spinner; the EXPANDED broadcast or an
                // ERROR_EXPANDING status stops it.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text when it has a track, skipping the no_track
            // text, and appends the uri of a remote current item; with no track the list's current
            // item is used. E.g. service text Song A with a remote item gives listening_to(Song
            // A), a space, then the uri.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, serviceTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // if nothing playing, use the current playlist item
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing found, falls back to listening_to with the name DisplayNames gives
                // for displayNameId.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, DisplayNames.getName(this, displayNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats title (artist, album, year) with only the parts present, comma-separated, adds a
     * space and the uri for remote items, and wraps the result in listening_to. E.g. title Song,
     * artist Band and album Live give Song (Band, Live); with no title the bare uri is used, and
     * with neither an empty string is formatted.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum)
                            text = text + ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text = text + year;
                    }

                    title = text + ")";
                }

                // title is non-empty here, so the space before the uri is always added.
                if (audioItem.isRemote())
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                else
                    nowPlayingText = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Resumes the stored action when the first result is a grant; an empty result array, which the
     * platform gives for an interrupted request, counts as refused. The pending fields are cleared
     * on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Back from the modify-settings screen: the result code is ignored and canWriteSettings
     * checked again. If writing is now allowed and an action is pending, the storage step follows;
     * otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS) {
            // request to manage settings finished
            if (canWriteSettings()) {
                // continue with the pending change
                if (pendingRequestCode != -1 && pendingRequestValue != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestValue);

            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live dialog only while
     * it shows; otherwise the key is absent and onCreate's default 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // save y-scroll position if showing details
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service is connected and its list isSameAs this screen's; controls and
     * receivers use it to leave a service playing another list alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 modifying system settings needs no runtime grant, so this is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the cache service to build the path; false for a null or empty name or when the
     * service isn't bound. Called from CacheSyncTask's background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    private static boolean shouldRefreshUi() {
        return true;
    }

    private static boolean isVerboseLogging() {
        return false;
    }

    private static boolean shouldUpdateTitle() {
        return true;
    }

    private static boolean isCacheSyncNeeded() {
        return false;
    }

    /**
     * Redraws the seek bar and time from the service's position; each run queues the next one a
     * second later only while the service plays, so a pause ends the loop. A position of -1 shows
     * 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // redraw position (and queue next refresh)
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                isVerboseLogging();
            }
        }
    };

    /**
     * Syncs the controls with the service. When it holds this list: enables the seek bar, sets max
     * and position, sets the title unless one is shown, starts the one-second updater while
     * playing and attaches a seek listener. Otherwise everything returns to defaults, the no_track
     * title shows, blinking stops and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no text was set, or it
                    // reads no_track, so a title already shown, such as an error text from the
                    // receiver, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // start progress updater
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // only update if user made the changes
                        if (fromUser && audioService != null) {
                            // fromUser excludes progress set by the updater and receivers, so only
                            // drags seek, and only during this list's playback; the time label
                            // follows the drag regardless.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Pause shows only while the service plays this list.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // set to defaults
            seekBar.setEnabled(false);
            // Defaults for a service that isn't connected or holds another list.
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared the field.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Forces the time visible since a blink may have left it hidden; does nothing before
     * currentTimeView is cached.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of play or pause: pause only when playing and the service holds this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * May become the very object the service holds after onServiceConnected or a playlist
     * broadcast, so changes made here can reach the player.
     */
    private Playlist playlist;
    private SeekBar seekBar;

    /**
     * Cached title view; playTrackAt and onStop clear it so the next refresh rewrites the title.
     */
    private TextView trackTitleView;

    private void setTrackTitle(final String text) {
        // remember in case they rotate screen
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private TextView currentTimeView;

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private TextView totalTimeView;

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    // this timer blinks the current position text when it's paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTimeText has cached the label.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Flipped on each tick; starting false, the first tick hides the label and the next shows it.
     */
    private boolean blinkVisible = false;

    /**
     * Asks the manager service to load the saved JSON list with a maximum age; the receiver
     * handles its PLAYLIST_LOADED answer, or PLAYLIST_NOT_LOADED by expanding the list.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.welrano.bandams.Audio623884.PlaylistManager.action.LOAD", null, this, Audio623884_PlaylistManager.class);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623884_playlist.json");
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.welrano.bandams.Audio623884.PlaylistManager.action.SAVE", null, this, Audio623884_PlaylistManager.class);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623884_playlist.json");

        // The list goes into the manager's static slot before the SAVE intent is sent, so it is
        // there when the request arrives.
        Audio623884_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Seeds the manager's static slot with a list built from path, mode, shuffle, repeat and id,
     * then sends the ids of the four resource arrays, the file name and the save-after-expanding
     * flag, and starts the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welrano.bandams.Audio623884.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio623884_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio623884/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio623884_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623884_track_files);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623884_track_titles);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623884_track_descriptions);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623884_track_types);
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623884_playlist.json");
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // Reconciles the cache records of the tracks in the background
    private void startCacheSync() {
        // cancel(true) makes the old task's loop stop at its next isCancelled check and keeps it
        // from redrawing in onPostExecute.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Returns early before the views exist. Creates the adapter once with this activity as context
     * and both listeners, else swaps in the new list; then restores the scroll and restarts the
     * cache sync.
     */
    private void refreshPlaylistAdapter() {
        // if not created yet (views not set up), don't bother
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623884));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on another list, so a
            // track already running isn't cut off; autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    // they touched an item, should auto-play this track
                    playTrackAt(autoPlayTrack);
                }
                // either way, don't play next time a playlist is loaded
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    // should start playing at the beginning of the playlist
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: returns without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences for the shuffle and repeat settings, separate from the per-activity file
     * holding the scroll position.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.welrano.bandams.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode first; since loadRepeatModePref defaults to OFF, the playlist and
     * service fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
        if (mode == null) {
            // fall back to current playlist or service
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = loadPlaybackOrderPref();

        if (order == null) {
            // fall back to current playlist or service
            if (playlist != null)
                order = playlist.playbackOrder;
            else if (audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    private static final String PLAYBACK_REPEAT_MODE_NAME = "REPEAT_MODE";
    private static final String PLAYBACK_ORDER_NAME = "PLAYLIST_MODE";

    /**
     * valueOf throws IllegalArgumentException when the stored text names no constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPreferencesStore();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYBACK_REPEAT_MODE_NAME, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackOrder loadPlaybackOrderPref() {
        SharedPreferences prefs = getPreferencesStore();
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString(PLAYBACK_ORDER_NAME, Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list
     * doesn't match ours but isSameAs the new one, the new list's selection moves to the service's
     * current track; the service's player state is copied onto the new list before the hand-over.
     * A service list that matches neither keeps its list and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // keep the service's current track selected in the new playlist
                    int restoreIndex = servicePlaylist.getCurrentIndex();
                    // E.g. service index 3 whose item areSame as the current item stays 3;
                    // otherwise the current item is looked up in the new list by item, then by
                    // uri, and an index failing isValidIndex leaves the selection unchanged.
                    if (restoreIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(restoreIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            restoreIndex = newPlaylist.indexOf(currentItem);
                            if (restoreIndex == -1)
                                restoreIndex = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            restoreIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(restoreIndex))
                        newPlaylist.setCurrentIndex(restoreIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background task walking the activity's list: it brings each cache record in line with files
     * on disk and with what the service is doing, returning whether any record changed. It reads
     * the activity's fields directly, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio623884 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage and download permissions are read once per run.
                boolean caching = CachePrefs.isStorageAvailable();
                boolean downloading = CachePrefs.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty().
                    AudioItem serviceItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean playingCurrent = audioItem.isSameAs(serviceItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A record flagged cached loses the flag when storage is
                                // unavailable or its file is missing; a DOWNLOADED record gains
                                // the flag when its file exists, else goes back to NONE. Either
                                // branch requires a redraw.
                                if (cacheItem.cached) {
                                    if (!(caching && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued records start downloading when downloads are allowed and
                                // the item is still downloadable and not live; a PLAYING or
                                // STREAMING record for a row the service isn't on goes to STOPPED.
                                if (downloading && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!servicePlaylist || !playingCurrent)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The service's current row is then marked STREAMING, PLAYING or
                            // PAUSED to match the player, after the checks above.
                            if (servicePlaylist && playingCurrent) {
                                // mark the item the service is working on
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // not connected to the player, just check that cached files exist
                    int itemCount = activity.playlist.size();
                    // Same file checks as the connected branch, skipping rows whose state already
                    // agrees; every record that gets past the continue statements is changed and
                    // counted.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (caching && activity.isCachedFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (caching && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; redraws the rows only when a record changed and the task wasn't
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Extra keys for intents sent to the playback service.
     */
    protected static final String SERVICE_TITLE_KEY = "com.welrano.bandams.extra.TITLE";
    protected static final String SERVICE_TRACK_INDEX_KEY = "com.welrano.bandams.extra.TRACK_INDEX";
    protected static final String SERVICE_PLAYER_TYPE_KEY = "com.welrano.bandams.extra.PLAYER_TYPE";

    /**
     * Checks in order: storage mounted, a list, a valid row, not a live stream, and for ringtones
     * a phone radio; each failure shows a toast. On success it starts SetRingtoneService with the
     * item, the list's folder and the RingtoneManager type.
     */
    private void setAsSound(int audioIndex, int soundType) {
        if (! isExternalStorageMounted()) {
            String typeName = getSoundTypeName(soundType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            // get currently selected file
            AudioItem audioItem = (playlist.isValidIndex(audioIndex)) ? playlist.getItem(audioIndex) : null;

            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // can't set a live stream
                    String typeName = getSoundTypeName(soundType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                } else if (! hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.welrano.bandams.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);

                    // service will send a broadcast when operation completes
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int strId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(strId);
    }

    /**
     * Moves the list's selection first so the controls aim at the new track; then, if the adapter
     * has that row and the service is connected, hands it this list and starts playback at the
     * index. When not bound it binds with the same intent and leaves the refresh to
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        // update playlist so that control target changes
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The cast relies on the adapter refreshPlaylistAdapter installs; with no adapter nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            // make sure changes are propagated to service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(SERVICE_TRACK_INDEX_KEY, index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // show the new track's text.
            trackTitleView = null;
            if (! serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each guarded
     * against doubling on repeated starts; onStop undoes all of them. The closing updatePlaybackUi
     * shows defaults until the connection callback supplies real values.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed, so binding alone yields an instance;
            // playback itself starts through startService in the handlers.
            Intent intent = new Intent("com.welrano.bandams.audio.action.START", null, this, AudioService.class);
            intent.putExtra(SERVICE_PLAYER_TYPE_KEY, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the download cache service, held from here so a stop before it connects unbinds it
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.welrano.bandams.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Local broadcasts stay within the app; this receiver takes the player's state, text,
            // position, track and error notices.
            IntentFilter intentFilter = new IntentFilter("com.welrano.bandams.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welrano.bandams.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welrano.bandams.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welrano.bandams.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welrano.bandams.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welrano.bandams.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // update UI for current values before onServiceConnected is called
        updatePlaybackUi();
    }

    /**
     * Updates the controls from the player's broadcasts, ignoring every one while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist())
                return;

            if ("com.welrano.bandams.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.welrano.bandams.extra.STATE");
                intent.getIntExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                // Preparing shows the new title and pause, zeroing progress; Stopped resets
                // progress, shows play and empties a real title; Playing runs a full refresh,
                // which restarts the updater; Paused shows play and blinks the time. The rows are
                // redrawn afterwards.
                switch (playerState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        shouldRefreshUi();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // update play buttons in items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.welrano.bandams.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and time to the position the broadcast carries, 0 when
                // absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.welrano.bandams.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isVerboseLogging();

            } else if ("com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateTitle();
                String title = intent.getStringExtra("com.welrano.bandams.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the service is stopped and a real title is
                // shown, the title is set to an empty string instead.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && ! statusText.equals(getString(R.string.no_track)))
                    title = "";  // leave it the way it is
                setTrackTitle(title);

            } else if (!"com.welrano.bandams.broadcast.TRACK_CHANGED".equals(action)
                    && "com.welrano.bandams.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED takes no branch; an ERROR puts its message, when present, in the
                // title.
                String errorMessage = intent.getStringExtra("com.welrano.bandams.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.welrano.bandams.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welrano.bandams.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncNeeded();
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current list, reapply
     * the stored settings, sync it to the service and rebuild the adapter and mode buttons; LOADED
     * also saves the list and refreshes the controls. NOT_LOADED starts a first expand, and an
     * ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: true when the service is connected and
                // holds either no list or one isSameAs the old local list.
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;

                // load current repeat mode and playback order
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Settings are read before the new list replaces the old one, since
                // getPlaybackOrder can fall back to the current list.
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist newPlaylist = Audio623884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // save in case we get stopped
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    shouldRefreshUi();
                    updatePlaybackUi();
                    isVerboseLogging();

                    // A paused track of this list blinks its time, as on connect.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                    isCacheSyncNeeded();
                }

            } else if ("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand local file first time
                expandPlaylist();

            } else if ("com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same attach rule and settings handling as LOADED, but the list isn't saved here;
                // the expand request already asked the manager to save after expanding.
                boolean attachToService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    attachToService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist newPlaylist = Audio623884_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheSyncNeeded();
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();

            } else if (!"com.welrano.bandams.Audio623884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welrano.bandams.Audio623884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED takes no branch; for ERROR, valueOf throws on an unknown status
                // name and only ERROR_EXPANDING acts.
                String status = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus errorLevel = PlaylistStatus.valueOf(status);
                    switch (errorLevel) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        // remove any running tasks so we don't leak anything
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list on every stop unless a save is already running, so the
        // manager's copy is current when onRestart reads its status.
        if (playlistExpandable && ! Audio623884_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the sync so it stops working against the cache service that is unbound next.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when only bindRequested is set, covering a bind whose connection never
        // arrived; both flags reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // With audioCacheService null, download and delete actions start the service by intent
            // until the next connection.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; the service connection starts it again.
        if (blinker != null)
            blinker.stop();
        // Views are dropped so the next onStart looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the item exists, leaving progressRunning false;
     * otherwise sets it true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        // if the menu item isn't there yet, remember to start it later
        boolean startLater;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressRunning = startLater;
    }

    /**
     * Collapses the action view and clears the deferred request so a later menu build doesn't
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressRunning = false;
    }

    /**
     * Builds the long-press menu for a valid row, using the row position as every entry's id and
     * the action as its group id, which onContextItemSelected reads: 6 track info (only with an
     * item), 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share, each behind its
     * feature switch.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored; otherwise the tapped row plays through playTrackAt.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
