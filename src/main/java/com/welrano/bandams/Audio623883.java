/*
 * Shows an audio playlist with play, pause, previous, next, shuffle, repeat and seek controls, and
 * drives playback through a bound AudioService while AudioCacheService keeps download records.
 * onStart binds both services and registers local broadcast receivers; onStop undoes all of it.
 * The service connections, the receivers and the playlist manager's broadcasts feed playlist,
 * service and cache state back into the views. Expandable playlists arrive from
 * Audio623883_PlaylistManager; other playlists are built from resources in onCreate. Context menus
 * start downloads, track info lookups and a permission chain that ends in SetRingtoneService, and
 * CacheSyncTask reconciles cache records with files on disk.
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
 * Activity that displays a playlist and provides audio controls
 */
public class Audio623883 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sharedEnabled = true;

    /**
     * Helper used to check theme availability
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Background color of the music controls taken from the toolbar swatch
     */
    private int toolbarColor;

    /**
     * Text currently shown as track title
     */
    private String statusText;

    /**
     * Service objects
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true as soon as bindService for the cache service succeeds in onStart, not only when
     * the connection arrives, so onStop unbinds a binding that is still pending.
     * onServiceDisconnected and onStop set it back to false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it and before
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Background task instance
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Used to retain and restore track information dialog and status between changes
     */
    private View trackInfoView;
    /**
     * Track info dialog state. setShoutcastTrackInfo or the lookup callbacks fill the strings,
     * refreshTrackInfoViews copies them into the dialog, and onSaveInstanceState and onCreate
     * carry them across re-creation. trackInfoItem and trackInfoTask describe a lookup in progress
     * and are cleared when it ends, fails or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    BaseInfoTask trackInfoTask;
    /**
     * Written in the StreamInfoTask callback and read in onPrepareDialog and onSaveInstanceState.
     * volatile makes each write visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Set when the track resources can be expanded by the playlist manager. It decides whether
     * onRestart reloads the playlist and whether onStop saves it. The bundle carries it across
     * re-creation.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are available. onCreate
     * sets it to false, and onServiceConnected and refreshPlaylistView clear it after the attempt.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Playlist list view
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved by savePlaybackState and scrolled back to by
     * restoreScrollPosition when the playlist view is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The options menu's refresh action. It is null until onCreateOptionsMenu finds it, and stays
     * null when the menu drops the item, so startRefreshAnimation defers the spinner through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; while it is set, onCreateOptionsMenu keeps the refresh item
     * in the menu, otherwise it removes the item.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is open. refreshTrackInfoViews does nothing while it
     * is false, and the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;

    /**
     * Main audio playlist
     */
    private Playlist playlist;

    private AudioCacheListener pendingCacheLoader;

    /**
     * Controls used to show playback status
     */
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by setCurrentTimeText, setTotalTimeText and setTrackTitle.
     * onStop and playTrackAt null titleView so the next refreshPlaybackUi takes the title from the
     * service again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Controls used for play and pause actions
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks a value not yet set. pendingRequestCode and pendingPermissionTrack go back to -1
     * whenever a permission flow ends.
     */
    int displayNameId = -1;
    private int pendingRequestCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Default type of player to use
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing a second toast behind it.
     */
    private Toast toast = null;

    /**
     * Theme color parameters
     */
    private int normalColor = -536870913;
    /**
     * activeColor tints the shuffle and repeat indicators in their off state and normalColor the
     * other controls; applyThemeColors sets both from the toolbar theme or from the swatch text
     * color.
     */
    private int activeColor = -536870913;

    /**
     * serviceBound is set once the playback service connects. bindRequested marks a bind call not
     * yet undone, so onStart does not bind twice while a connection is pending and onStop unbinds
     * even before it arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature enabled/disabled flags
     */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one context menu entry in onCreateTrackContextMenu and again its handler in
     * onContextItemSelected; the ringtone entry also needs telephony.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu instead of
     * showing it as an action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Blink state
     */
    private boolean blinkVisible = false;

    /**
     * Handler used to defer dialog changes out of dialog and task callbacks. Created with the
     * activity, which is built on the main thread, so the runnables it gets run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation time
     */
    private int lastRotation = -1;

    /**
     * Track to auto-play (specified by intent)
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection used to handle the audio playback service
     */
    private ServiceConnection playServiceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind completes. The binder's serviceRef holds the
        // AudioService. The controls are resynchronised, blinking resumes for a paused track of
        // this playlist, and the playlists are reconciled before any pending auto-play, so
        // playTrackAt works on the final playlist.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Obtain reference to audio service
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            // Set flag
            serviceBound = true;

            // Synchronise UI with service
            refreshPlaybackUi();
            isPlaybackBlocked();

            // Start blinking if paused
            if(audioService != null && isCurrentlyPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if(blinkTimer != null)
                    blinkTimer.start();
            }

            // Reload the playlist (just in case it has changed)
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist equal to this one, the
                // service's instance replaces this one so its current index and state are kept,
                // and the adapter shows it. When the service holds nothing or an empty list, this
                // playlist is given to it. A non-empty service playlist for a different list is
                // left alone.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(isRefreshNeeded());
                        isRefreshNeeded();

                        // Update recycler view
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnLoad(isRefreshNeeded());
                }

                isRefreshNeeded();

                // Autoplay specific track if requested
                if(autoPlayTrack >= 0)
                {
                    // An explicit track index from the launching intent wins over the pending
                    // flag, and both are consumed here so a later reconnect does not start them
                    // again. For example AutoPlayTrack 3 plays index 3 and resets autoPlayTrack to
                    // -1.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;

                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);

                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is reset. audioService keeps its last reference, and bindRequested
            // stays set, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Service connection used to handle the audio cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Selects the shared audio_cache.dat store, folds the older per-activity cache file into
        // it, then starts a CacheSyncTask, which does its work only once both audioCacheService
        // and the playlist are set.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Obtain reference to audio cache service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            // Set flag
            cacheBound = true;

            // Select cache
            audioCacheService.selectCache("audio_cache.dat");

            // Merge obsolete cache
            audioCacheService.mergeAndDeleteCache("Audio623883_cache.dat");

            isRefreshNeeded();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping the flag lets the next onStart bind again; audioCacheService itself is
            // cleared only in onStop.
            cacheBound = false;
            pendingCacheLoader = null;

            isRefreshNeeded();
        }
    };

    /**
     * Blink timer used during paused state
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time between visible and invisible; BlinkTimer decides the
        // tick rate. stopBlinking forces the view back to VISIBLE, since a stop mid-cycle could
        // otherwise leave it hidden.
        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        // The service position -1 means no position and is shown as 0:00. The runnable reposts
        // itself after 1000 ms only while the service reports playing, so the loop ends on pause
        // or stop and refreshPlaybackUi restarts it. With no seek bar, as after onStop, it does
        // not repost.
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    return;
                }

                isPlaybackBlocked();
            }
        }
    };

    /**
     * Always returns false
     */
    private static boolean isPlaybackBlocked()
    {
        return false;
    }

    /**
     * Always returns true
     */
    private static boolean isNowPlayingShown()
    {
        return true;
    }

    /**
     * Always returns true
     */
    private static boolean canUpdateTitle()
    {
        return true;
    }

    /**
     * Always returns false
     */
    private static boolean isRefreshNeeded()
    {
        return false;
    }

    /**
     * Gets the event name used for analytics
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the activity type used for analytics events
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Returns flag indicating if custom window color flag should be handled by this activity
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns flag indicating if activity is a child detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns flag indicating if parent activity is reachable
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Flags whether or not activity has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // Return array built from a string array resource
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns activity title used for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio623883_activity_title);
    }

    /**
     * Sets the content view from a layout ID
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when an activity is first created
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Superclass invoked
        super.onCreate(savedInstanceState);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set app toolbar title
        setToolbarTitle(R.string.Audio623883_activity_title);

        // Inflate music controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if(stub != null)
        {
            // The stub is swapped for the music_controls layout. NO_ID keeps the id the layout's
            // root declares instead of assigning a new one. If inflation yields nothing the stub
            // is hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set button click handlers
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        // Buttons are looked up only if not already cached, and each control present in the layout
        // sends its clicks to onClick, which switches on the view id.
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);

        if(imageButton != null)
            imageButton.setOnClickListener(this);

        // Set shuffle and repeat button click handlers
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(imageButton != null)
            imageButton.setOnClickListener(this);

        // Create playlist recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
        // own size, so it skips relayout of the list container on item changes.
        recyclerView.setHasFixedSize(true);   // Performance

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up from DisplayNames only while still -1. The name it selects is the fallback
        // text when a share has no track text.
        if(displayNameId == -1)
            displayNameId = DisplayNames.getDisplayNameId(this);

        // Restore state
        boolean restoringTrackInfo;

        // On re-creation the dialog, lookup, refresh and title state are read back under the same
        // keys onSaveInstanceState writes. A parcelled trackInfoItem means a lookup was still
        // running, which also counts as restoring track info.
        if(savedInstanceState != null)
        {
            // Check if restoring track information to view
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(trackInfoItem != null)
                restoringTrackInfo = true;

            // Get track information
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text
            statusText = savedInstanceState.getString("StatusText");

            // Re-applies the saved title at once so the control bar does not show an empty title
            // before the service connects and refreshes it.
            if(statusText != null)
                setTrackTitle(statusText);

            // Get back any state variables
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Handle intent
        Intent intent = getIntent();

        if(intent != null)
        {
            // AutoPlayTrack names a track to start once the service connects or the playlist view
            // refreshes; the default -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Expand playlist
        if(!Audio623883_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio623883_track_types,
                    R.array.Audio623883_track_files);

            // The request goes to the manager as a service call; the playlist arrives later
            // through PlaylistManagerReceiver, registered in onStart. The day limit is 1000 × 60 ×
            // 60 × 24 = 86,400,000 ms, and 0 is passed while track info is being restored.
            if(playlistExpandable)
            {
                needRefresh = true;

                // Load playlist, allowing a day old copy unless restoring track information
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 1000L * 60L * 60L * 24L : 0L);
            }
            else
            {
                // Build playlist from local resources only
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                // A non-expandable playlist is built synchronously from the track resource arrays
                // with the stored shuffle and repeat modes and the class name as its id, the same
                // id expandPlaylist assigns, and is shown at once.
                pe.path = "Audio623883/playlist_4";

                Playlist.PlaylistExpander resources = pe.withResources(this, R.array.Audio623883_track_files,
                        R.array.Audio623883_track_titles,
                        R.array.Audio623883_track_descriptions,
                        R.array.Audio623883_track_types);

                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.playbackOrder = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.playlistId = getClass().getName();
                playlist = resources.build();

                // Refresh list from playlist
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy. Only a fresh start recomputes the expandable flags;
            // after re-creation they come from the bundle. The spinner runs only during an
            // expansion.
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio623883_track_types,
                        R.array.Audio623883_track_files);
            }

            // Start progress animation if expanding
            if(Audio623883_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Configure volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ads
        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null)
            lastRotation = display.getRotation();

        // Apply all colors
        applyThemeColors(-1);
    }

    /**
     * Called when creating a new dialog box
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        // Builds dialog 2, the track info view, and dialog 3, the indeterminate wait shown during
        // a lookup. Each is created once per showDialog cycle and prepared by onPrepareDialog
        // every time it is shown.
        Dialog dialog;

        switch(id)
        {
            case 2:
                // The inflated view is kept so refreshTrackInfoViews and onSaveInstanceState can
                // reach its fields and its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Cancelling the wait dialog cancels the running lookup and forgets it.
                // removeDialog discards the dialog so the next showDialog builds it afresh.
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Add cancel listener
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel task
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called when a context menu is about to be shown
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int selectedItem)
    {
        // Menu item ids carry the selected track index and group ids carry the action: 6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes
        // both. Only valid indexes get entries, and track info also needs a non-null item.
        if(playlist != null && playlist.isValidIndex(selectedItem))
        {
            AudioItem audioItem = playlist.getItem(selectedItem);

            // Configure menu title
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                // Add track information menu item
                menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items if enabled
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);

            if(notificationEnabled)
                menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);

            if(alarmEnabled)
                menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);

            if(shareEnabled)
                menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an option menu is first created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            // Get menu item and show as action
            menuItem = menu.findItem(R.id.share);

            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while a refresh is possible. If an expansion started
        // before the menu existed, its deferred spinner starts now.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Start refresh animation if needed
            if(startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when a context menu item is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean success = true;
        // The track index comes from the item id and the action from the group id, as set by
        // onCreateTrackContextMenu and PlaylistAdapter. An unknown group or an id of -1 is passed
        // to the superclass.
        int index = item.getItemId();

        // Handle item click
        if(index != -1)
        {
            int action = item.getGroupId();

            switch(action)
            {
                case 1:
                    // Sound actions first need WRITE_SETTINGS, then storage permission. The action
                    // code 1 to 3 and the track index travel through pendingRequestCode and
                    // pendingPermissionTrack until setAsRingtoneOrSound runs.
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case 2:
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case 3:
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case 4:
                    // Share item
                    if(shareEnabled)
                    {
                        Intent sharingIntent = null;
                        String message;

                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(index);

                            if(audioItem != null)
                            {
                                // The item's title, details and any remote address are shared as
                                // plain text to an app that handles ACTION_SEND.
                                message = buildNowPlayingText(audioItem);

                                if(message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            DisplayNames.getName(this, displayNameId));

                                // Create sharing intent
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(sharingIntent != null)
                            startActivity(sharingIntent);
                    }
                    break;

                case 6:
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        if(item1 != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads trackInfoItem to pick and start the matching lookup.
                            trackInfoItem = item1;

                            // Show wait dialog for track information
                            showDialog(3);
                        }
                    }
                    break;

                case PlaylistAdapter.DOWNLOAD_AND_PLAY_GROUP:
                    // Download and play
                    if(playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(index);

                        // Live sources and non-downloadable items are skipped. The download
                        // carries a PendingIntent asking AudioService to play this index from this
                        // playlist, plus a nested PendingIntent that reloads the saved playlist.
                        // Fresh request codes from RequestCodes keep each PendingIntent distinct,
                        // since PendingIntents that differ only in extras are otherwise reused.
                        if(item1 != null && item1.isDownloadable() && !item1.source.isLive())
                        {
                            int keyId = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String filename = item1.title;

                            Intent playIntent = new Intent("com.welrano.bandams.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);

                            if(currentPlaylist != null)
                                playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_ID", currentPlaylist.id);

                            playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_MANAGER_PREFIX", Audio623883_PlaylistManager.getActionPrefix());

                            if(filename != null && !filename.isEmpty())
                                playIntent.putExtra("com.welrano.bandams.extra.TITLE", filename);

                            // Add load intent
                            Intent loadIntent = Audio623883_PlaylistManager.createLoadIntent(this, "Audio623883_playlist.json");

                            playIntent.putExtra("com.welrano.bandams.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, keyId, playIntent, 0);

                            if(pi != null)
                            {
                                // With the cache service bound the download is queued on it
                                // directly; otherwise the same request is sent as a DOWNLOAD
                                // intent that starts the service.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.queueDownload(item1.uri, false, true, pi);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.welrano.bandams.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.welrano.bandams.extra.AUTOPLAY_INTENT", pi);

                                    startService(cacheIntent);
                                }

                                // Analytics
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case PlaylistAdapter.DOWNLOAD_GROUP:
                    // Download
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            // A plain download without autoplay, sent straight to the bound cache
                            // service or, when it is not bound, as a DOWNLOAD intent with AUTOPLAY
                            // false.
                            if(audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welrano.bandams.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welrano.bandams.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one this action does nothing.
                case PlaylistAdapter.CANCEL_DOWNLOAD_GROUP:
                    // Stop download
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case PlaylistAdapter.PLAY_GROUP:
                // Group 15 is handled the same as the adapter's play group.
                case 15:
                    // Play item
                    playTrackAt(index);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when this playlist is the one loaded in the service and
                // the row is its current track; other rows are ignored. The service's start
                // position and resume-on-load are reset before the action is sent.
                case PlaylistAdapter.PAUSE_GROUP:
                    // Pause track
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case PlaylistAdapter.STOP_GROUP:
                    // Stop current track
                    if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeOnLoad(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // For the service's current track the service seeks to 0 and the cached size is
                // zeroed; for any other row only the cached size is zeroed, which needs the cache
                // service. The list is redrawn only when something was reset.
                case PlaylistAdapter.REWIND_GROUP:
                    // Rewind track
                    if(audioService != null && playlist != null)
                    {
                        boolean remove = false;

                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumeOnLoad(false);

                            audioService.seekTo(0);

                            if(audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(index), 0);

                            remove = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            remove = true;
                        }

                        if(remove)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // The cached copy is deleted through the bound service, or by starting it with a
                // DELETE intent.
                case PlaylistAdapter.DELETE_DOWNLOAD_GROUP:
                    // Delete item from cache
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if(audioItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.welrano.bandams.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.welrano.bandams.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    success = false;
                    break;
            }
        }
        else
        {
            success = false;
        }

        // Handled cases return true without consulting the superclass.
        return success || super.onContextItemSelected(item);
    }

    /**
     * Called when the options menu is about to be shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        // Checks the submenu item for the current shuffle mode: SEQUENTIAL checks off and every
        // other order checks on.
        if(menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if(submenu != null)
            {
                Playlist.PlaybackOrder order = getShuffleMode();
                MenuItem shuffleItem = submenu.findItem((order == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if(shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Check repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);

        if(menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if(submenu != null)
            {
                MenuItem repeatItem;
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId;

                // An unknown repeat mode falls into the default branch and checks off, the same as
                // OFF.
                switch(mode)
                {
                    default:
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                }

                repeatItem = submenu.findItem(resourceId);

                if(repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an option menu item is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = true;

        switch(item.getItemId())
        {
            case R.id.stop:
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.shuffle_mode_on:
                // Shuffle choices return false so the superclass also sees the item after the mode
                // has been applied.
                setPlaylistModeWithMessage(Playlist.PlaybackOrder.SHUFFLE, null);
                success = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistModeWithMessage(Playlist.PlaybackOrder.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the item is passed to the
                // superclass.
                if(playlist != null)
                    setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    success = false;
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                    setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    success = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                    setRepeatModeWithMessage(Playlist.RepeatMode.OFF, null);
                else
                    success = false;
                break;

            case R.id.share:
                String message = "";
                Intent sharingIntent;

                // With no service track, the text comes from this playlist's current item.
                // Otherwise it is the service's now playing text, skipped when it equals the
                // no_track placeholder, followed by the address of a remote item. Example: text
                // "T" and a remote item give listening_to("T"), a space and its uri.
                if(audioService == null || !audioService.hasTrack())
                {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        message = buildNowPlayingText(playlist.getCurrentItem());
                }
                else
                {
                    // Get track title
                    String currentTrack = audioService.getNowPlayingText();

                    if(currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, currentTrack);

                    // Append current URL
                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null && currentItem.isRemote())
                    {
                        if(message.length() > 0)
                            message += " ";

                        message += currentItem.uri;
                    }
                }

                // Empty text falls back to listening_to with the display name resolved in
                // onCreate.
                if(message.length() == 0)
                    message = getString(R.string.listening_to, DisplayNames.getName(this, displayNameId));

                // Create sharing intent
                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sharingIntent);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The scroll position and play state are saved before an expansion starts; its result
            // arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                // Launch playlist refresher
                savePlaybackState();
                expandPlaylist();

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                success = false;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * Called when a click is received from the playlist adapter
     */
    @Override
    public void onTrackClicked(int selectedItem)
    {
        // Negative indexes are ignored.
        if(selectedItem < 0)
            return;

        playTrackAt(selectedItem);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called before a dialog box is shown
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For id 2 the stored fields are copied into the views. For id 3
        // a lookup matching the item's kind is started, and its callback or showTrackInfo later
        // swaps the wait dialog for the info dialog.
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
                refreshTrackInfoViews();
                break;

            case 3:
            {
                final AudioItem item = trackInfoItem;

                if(item != null)
                {
                    // lastBadHtml is restored from the bundle. An address equal to it skips the
                    // stream fetch, and the info dialog opens at once with empty stream data.
                    if(item.source.isLive())
                    {
                        // Get shoutcast data on background thread unless the URL failed last time
                        if(isDifferentFromLastHtml(item.uri))
                        {
                            trackInfoItem = item;

                            StreamInfoTask streamFetcher = new StreamInfoTask(new Audio623883TrackLoadListener(this, item));

                            trackInfoTask = streamFetcher;
                            streamFetcher.execute(new String[] { item.uri });
                            return;
                        }

                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    // Get track information on background thread
                    trackInfoItem = item;

                    Audio623883MetadataCallback receiver = new Audio623883MetadataCallback(this, item);

                    // Asset tracks are read through an AssetFileDescriptor; other tracks go to
                    // FileInfoTask by address. Both report to the same metadata callback.
                    if(item.isAsset())
                    {
                        AssetInfoTask trackTask = new AssetInfoTask(receiver);

                        trackInfoTask = trackTask;

                        try
                        {
                            String filename = item.uri;
                            // A lookup restored with the screen may come before its playlist
                            String folder = playlist != null ? playlist.folder : null;

                            // Get asset path inside the playlist folder
                            if(folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, as for a compressed asset; that is handled
                            // in the catch below.
                            trackTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // The dialog opens without track details on the next handler turn
                            if(handler != null)
                                handler.post(new Audio623883TrackInfoResetTask(this, item));
                        }
                        return;
                    }

                    FileInfoTask urlTask = new FileInfoTask(receiver);

                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                    return;
                }

                // No item to look up; the wait dialog is closed and an error shown on the next
                // handler turn rather than from inside its own prepare callback.
                if(handler != null)
                    handler.post(new Audio623883TrackInfoErrorTask(this));
                break;
            }
        }
    }

    /**
     * Pushes the track info fields into the dialog's views while it is showing
     */
    void refreshTrackInfoViews()
    {
        // Each optional section hides its heading, divider line and text together when its value
        // is null or empty, so the dialog shows only fields with data. The title is always shown,
        // falling back to track_has_no_title.
        TextView tv;

        // Cant prepare if no track information to display
        if(!showingTrackInfo || trackInfoView == null)
            return;

        // Title is mandatory
        tv = (TextView)trackInfoView.findViewById(R.id.title_text);

        if(tv != null)
        {
            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                tv.setText(trackInfoTitle);
            else
                tv.setText(getString(R.string.track_has_no_title));
        }

        // Show or hide artist
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);

        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
            if(headingView != null)
                headingView.setVisibility(View.VISIBLE);

            if(lineView != null)
                lineView.setVisibility(View.VISIBLE);

            if(tv != null)
            {
                tv.setText(trackInfoArtist);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(headingView != null)
                headingView.setVisibility(View.GONE);

            if(lineView != null)
                lineView.setVisibility(View.GONE);

            if(tv != null)
                tv.setVisibility(View.GONE);
        }

        // Show or hide album
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);

        tv = (TextView)trackInfoView.findViewById(R.id.album_text);

        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
            if(headingView != null)
                headingView.setVisibility(View.VISIBLE);

            if(lineView != null)
                lineView.setVisibility(View.VISIBLE);

            if(tv != null)
            {
                tv.setText(trackInfoAlbum);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(headingView != null)
                headingView.setVisibility(View.GONE);

            if(lineView != null)
                lineView.setVisibility(View.GONE);

            if(tv != null)
                tv.setVisibility(View.GONE);
        }

        // Show or hide year
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);

        tv = (TextView)trackInfoView.findViewById(R.id.year_text);

        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
            if(headingView != null)
                headingView.setVisibility(View.VISIBLE);

            if(lineView != null)
                lineView.setVisibility(View.VISIBLE);

            if(tv != null)
            {
                tv.setText(trackInfoYear);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(headingView != null)
                headingView.setVisibility(View.GONE);

            if(lineView != null)
                lineView.setVisibility(View.GONE);

            if(tv != null)
                tv.setVisibility(View.GONE);
        }

        // Show or hide SHOUTcast data
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);

        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
            if(headingView != null)
                headingView.setVisibility(View.VISIBLE);

            if(lineView != null)
                lineView.setVisibility(View.VISIBLE);

            if(tv != null)
            {
                tv.setText(trackInfoShoutcast);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(headingView != null)
                headingView.setVisibility(View.GONE);

            if(lineView != null)
                lineView.setVisibility(View.GONE);

            if(tv != null)
                tv.setVisibility(View.GONE);
        }

        // Show or hide description and restore scrolling
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);

        tv = (TextView)trackInfoView.findViewById(R.id.description_text);

        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
            if(headingView != null)
                headingView.setVisibility(View.VISIBLE);

            if(lineView != null)
                lineView.setVisibility(View.VISIBLE);

            if(tv != null)
            {
                tv.setText(trackInfoDescription);
                tv.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                if(scrollView != null)
                {
                    // The scroll is posted so it runs after the new text is laid out; a scroll
                    // before layout would be clamped to the old content height.
                    scrollView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else
        {
            if(headingView != null)
                headingView.setVisibility(View.GONE);

            if(lineView != null)
                lineView.setVisibility(View.GONE);

            if(tv != null)
                tv.setVisibility(View.GONE);
        }
    }

    /**
     * Ends the pending lookup
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The track info dialog opens at its top
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    @Override
    public void onPause()
    {
        // Saving here covers every way of leaving the screen, since onPause runs before the
        // activity leaves the foreground.
        super.onPause();

        // Save track list scroll position and play state
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. The manager's stored status picks the
        // step: EXPANDED expands again and SAVED loads the saved copy if under a day old; other
        // statuses do nothing.
        if(!playlistExpandable)
            return;

        AdHelper.resume();

        // Expand or load playlist
        PlaylistStatus status = Audio623883_PlaylistManager.readStatus(this);

        if(status == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if(status == PlaylistStatus.SAVED)
            loadPlaylistIfStale(1000L * 60L * 60L * 24L);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Used to save activity state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save track information dialog settings
        if(trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is open. Otherwise no offset is
        // written and onCreate restores it as 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags restore the refresh menu state and the deferred spinner after re-creation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Get the current player mode preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if(!serviceBound && !bindRequested)
        {
            // bindRequested is set before binding so a later onStart does not bind twice while the
            // connection is pending. The START action and player type 0 ride on the bind intent.
            bindRequested = true;

            Intent playIntent = new Intent("com.welrano.bandams.audio.action.START", null, this, AudioService.class);

            playIntent.putExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the download cache service, held from here so a stop before it connects unbinds it
        if(!cacheBound)
            cacheBound = bindService(new Intent("com.welrano.bandams.AudioCache.action.START", null, this, AudioCacheService.class),
                        cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Set up broadcast handling for audio service events
        if(audioServiceReceiver == null)
        {
            // The receivers are registered on the local broadcast manager, so they receive only
            // broadcasts sent within this app.
            IntentFilter pcsFilter = new IntentFilter("com.welrano.bandams.broadcast.STATE_CHANGED");

            pcsFilter.addAction("com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED");
            pcsFilter.addAction("com.welrano.bandams.broadcast.POSITION_CHANGED");
            pcsFilter.addAction("com.welrano.bandams.broadcast.TRACK_CHANGED");
            pcsFilter.addAction("com.welrano.bandams.broadcast.ERROR");
            pcsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, pcsFilter);
        }

        // Set up broadcast handling for set ringtone service events
        if(ringtoneReceiver == null)
        {
            IntentFilter rsFilter = new IntentFilter("com.welrano.bandams.SetRingtoneService.RINGTONE_SET");

            rsFilter.addAction("com.welrano.bandams.SetRingtoneService.ERROR");
            rsFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, rsFilter);
        }

        // Set up broadcast handling for playlist manager events
        if(playlistManagerReceiver == null)
        {
            IntentFilter mFilter = new IntentFilter("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_LOADED");

            mFilter.addAction("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mFilter.addAction("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mFilter.addAction("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mFilter.addAction("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, mFilter);
        }

        // Synchronises the controls at once with whatever service reference is held;
        // onServiceConnected repeats this when the binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist
        if(playlistExpandable && !Audio623883_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop cache check
        if(cacheSyncTask != null)
        {
            // The sync task reads the cache service, which is unbound below, so the task is
            // cancelled first.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service
        if(serviceBound || bindRequested)
        {
            // Unbinding when bound or still binding. Both flags reset so the next onStart binds
            // again.
            unbindService(playServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the download cache service
        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Remove broadcast handling
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; the service connection starts it again.
        if(blinkTimer != null)
            blinkTimer.stop();

        // Clear local references
        titleView = null;
        // Nulling these makes setTrackTitle and refreshPlaybackUi look the views up again, and
        // ends progressUpdater, which does not repost while seekBar is null.
        seekBar = null;

        // Stop progress animation
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancel task
        if(trackInfoTask != null)
        {
            // A cancelled AsyncTask skips onPostExecute, so the lookup result is not delivered
            // after the activity is gone.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 means no swatch color: the controls keep their background and only the
        // text colors are reapplied.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if(layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Handles clicks on the UI components
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                    if(audioService != null)
                    {
                        // The playlist is handed to the service before the play intent, so
                        // TRACK_INDEX refers to it; the index is the playlist's current one, or 0
                        // when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        playIntent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        // Analytics
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if(audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    break;

                case R.id.stop:
                    if(audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;

                case R.id.prev:
                    // When the service holds this playlist, previous and next go to the service;
                    // otherwise only the playlist's current index moves and the list is redrawn,
                    // leaving playback alone.
                    if(isCurrentlyPlaying())
                    {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null)
                    {
                        // Manually change track index
                        playlist.playPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if(isCurrentlyPlaying())
                    {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else if(playlist != null)
                    {
                        // Manually change track index
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                    // toast for the new mode.
                    if(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                        setPlaylistModeWithMessage(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistModeWithMessage(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();

                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF.
                    switch(repeat)
                    {
                        case OFF:
                            setRepeatModeWithMessage(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatModeWithMessage(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatModeWithMessage(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Plays the track at the specified index
     */
    private void playTrackAt(int trackIndex)
    {
        // The index is set on the playlist before the adapter row is read. Nothing is sent when
        // the row has no item or the service is not yet known.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if(audioItem != null && audioService != null)
        {
            // Set service playlist and track
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing titleView makes refreshPlaybackUi take the title from the service's now
            // playing text instead of keeping the old one.
            titleView = null;

            // If the service is not bound, the play intent is also used to bind;
            // onServiceConnected then refreshes the controls, so the refresh here is skipped.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        // maxAge travels as MAX_AGE_MILLISECS with the JSON file name. The manager answers with a
        // broadcast: PlaylistManagerReceiver adopts the playlist on PLAYLIST_LOADED and expands on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.welrano.bandams.Audio623883.PlaylistManager.action.LOAD", null, this,
                Audio623883_PlaylistManager.class);

        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623883_playlist.json");
        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand and save the playlist
     */
    private void expandPlaylist()
    {
        Intent pmIntent = new Intent("com.welrano.bandams.Audio623883.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio623883_PlaylistManager.class);
        // A template playlist with the current modes and the class name as id is staged in the
        // manager before the service is started with the resource arrays. SAVE_AFTER_EXPANDING
        // asks for the JSON file to be written, and the spinner runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        // Configure expander, remembering any persisted shuffle or repeat mode
        pe.path = "Audio623883/playlist_4";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.playbackOrder = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();

        Audio623883_PlaylistManager.setLoadedPlaylist(pe.build());

        pmIntent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILES_RES_ID", R.array.Audio623883_track_files);
        pmIntent.putExtra("com.welrano.bandams.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio623883_track_titles);
        pmIntent.putExtra("com.welrano.bandams.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio623883_track_descriptions);
        pmIntent.putExtra("com.welrano.bandams.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio623883_track_types);
        pmIntent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623883_playlist.json");
        pmIntent.putExtra("com.welrano.bandams.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(pmIntent);

        // Start animation
        startRefreshAnimation();
    }

    /**
     * Reconciles the cache records of the tracks in the background
     */
    private void startCacheSync()
    {
        // Any running sync is cancelled first, and a cancelled task skips its list update, so only
        // the newest run redraws. The task gets the activity directly and reads its fields on its
        // background thread.
        if(cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Refresh the current audio list
     */
    private void refreshPlaylistView()
    {
        if(recyclerView == null)
            return;

        // The adapter is created on first use and reused afterwards, with the new playlist swapped
        // into it.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio623883));
        }
        else
        {
            // Set new playlist into existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        restoreScrollPosition();
        startCacheSync();

        // Start playback if pending
        if(playlist != null && audioService != null)
        {
            boolean sameAsService;

            if(autoPlayTrack >= 0)
            {
                sameAsService = playlist.isSameAs(audioService.getPlaylist());

                // An auto-play track is started only while the service is stopped, or while it is
                // paused on a different playlist. The request is dropped either way.
                if(audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track, track 0 starts only when autoPlayPending was set,
                // under the same stopped or paused-elsewhere rule.
                if(!autoPlayPending)
                    return;

                sameAsService = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Gets preferences used by the audio player
     */
    private SharedPreferences getPlayerPrefs()
    {
        // Shuffle and repeat modes live here under PLAYLIST_MODE and REPEAT_MODE, in a file named
        // independently of this activity.
        return getSharedPreferences("com.welrano.bandams.AudioActivity", 0);
    }

    /**
     * Gets current repeat mode
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Stored preferences win. loadRepeatMode returns null only when the preference object is
        // null, so only then do the playlist and service fallbacks apply; with nothing stored the
        // preference default is OFF.
        Playlist.RepeatMode repeat = loadRepeatMode();

        if(repeat == null)
        {
            if(playlist != null)
                repeat = playlist.repeatMode;
            else if(audioService != null)
                repeat = audioService.getRepeatMode();
            else
                repeat = Playlist.RepeatMode.OFF;
        }

        return repeat;
    }

    /**
     * Gets current shuffle mode
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder order = loadShuffleMode();

        if(order == null)
        {
            if(playlist != null)
                order = playlist.playbackOrder;
            else if(audioService != null)
                order = audioService.getPlaybackOrder();
            else
                order = Playlist.PlaybackOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Returns last repeat mode stored in preferences
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPlayerPrefs();

        // The stored string must be a RepeatMode name; valueOf throws IllegalArgumentException for
        // any other value.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Returns last shuffle mode stored in preferences
     */
    private Playlist.PlaybackOrder loadShuffleMode()
    {
        SharedPreferences prefs = getPlayerPrefs();

        // The stored string must be a PlaybackOrder name; valueOf throws IllegalArgumentException
        // for any other value.
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Restores scroll position stored in preferences
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            // listIndex is written by savePlaybackState; it reads as 0 when never saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves scroll position and play state to preferences
     */
    private void savePlaybackState()
    {
        if(layoutManager == null)
            return;

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as with
        // an empty list; that is stored as 0.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(index == -1)
            index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putInt("listIndex", index);

                if(playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }
    }

    /**
     * Returns flag indicating if this playlist is the one loaded in the audio service
     */
    private boolean isCurrentlyPlaying()
    {
        // Most playback controls and service broadcasts act only while this is true, that is while
        // the service holds a playlist equal to this one by isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime WRITE_SETTINGS grant, so the permission counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // Wi-Fi only devices, reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true if the cached file exists
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // Needs a bound cache service and a non-empty name; the path comes from the service and
        // its existence is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Shows the refresh progress, or flags it to start once the menu item exists
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        // Before onCreateOptionsMenu finds the refresh item it is null, so the start is deferred
        // through startProgressWhenReady, which onCreateOptionsMenu checks and the bundle keeps.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to save the playlist
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welrano.bandams.Audio623883.PlaylistManager.action.SAVE", null, this,
                Audio623883_PlaylistManager.class);

        intent.putExtra("com.welrano.bandams.PlaylistManager.extra.FILENAME", "Audio623883_playlist.json");
        // The playlist is staged in the manager's static slot before the SAVE intent, which
        // carries only the file name.
        Audio623883_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies theme colors to key activity controls
     */
    private void applyThemeColors(int color)
    {
        // -1 means take the primary text color of the toolbar theme; any other value is the swatch
        // text color. activeColor is then derived as the theme's secondary text color. Main
        // controls get normalColor and the shuffle and repeat indicators get activeColor.
        if(color == -1)
        {
            int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if(themeResId != 0)
                normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
        }
        else
        {
            normalColor = color;
        }

        activeColor = normalColor;

        int themeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if(themeResId != 0)
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), normalColor);

        // Set icon and text colors
        ImageView ivRef = (ImageView)findViewById(R.id.play);

        if(ivRef != null)
            ivRef.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ivRef = (ImageView)findViewById(R.id.pause);

        if(ivRef != null)
            ivRef.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView tvRef = (TextView)findViewById(R.id.track_title);

        if(tvRef != null)
            tvRef.setTextColor(normalColor);

        tvRef = (TextView)findViewById(R.id.time_current);

        if(tvRef != null)
            tvRef.setTextColor(normalColor);

        ivRef = (ImageView)findViewById(R.id.prev);

        if(ivRef != null)
            ivRef.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ivRef = (ImageView)findViewById(R.id.next);

        if(ivRef != null)
            ivRef.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ivRef = (ImageView)findViewById(R.id.indicator_shuffle);

        if(ivRef != null)
            ivRef.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ivRef = (ImageView)findViewById(R.id.indicator_repeat);

        if(ivRef != null)
            ivRef.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        tvRef = (TextView)findViewById(R.id.time_total);

        if(tvRef != null)
            tvRef.setTextColor(normalColor);
    }

    /**
     * Sets the selected playlist item as an Android sound
     */
    private void setAsRingtoneOrSound(int selectedItem, int type)
    {
        // Needs mounted external storage, a playlist, a valid index and a non-live item; ringtones
        // also need telephony. The item, its playlist folder and the RingtoneManager type go to
        // SetRingtoneService, which answers with RINGTONE_SET or ERROR.
        if(isStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item;

                if(playlist.isValidIndex(selectedItem))
                    item = playlist.getItem(selectedItem);
                else
                    item = null;

                if(item != null)
                {
                    if(item.source.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welrano.bandams.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welrano.bandams.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        int resId;

        // Only the three RingtoneManager types used by the sound actions are accepted; any other
        // type throws IllegalArgumentException.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * Shows or requests storage permission, then calls
     * setAsRingtoneOrSound
     */
    private void requestStoragePermission(int requestCode, int selectedItem)
    {
        pendingRequestCode = requestCode;
        // pendingRequestCode holds the action code 1 to 3 and pendingPermissionTrack holds the
        // selected track index. onRequestPermissionsResult and onActivityResult read both back.
        pendingPermissionTrack = selectedItem;

        // When the permission is already held, the action runs at once and the pending fields are
        // cleared. Otherwise an explanation dialog may come first, and the system request reuses
        // the action code 1 to 3 as its request code, which onRequestPermissionsResult maps back
        // to a sound type.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check if should show user an explanation
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            // OK and Cancel share this listener; only the positive button
                            // continues to the system request.
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio623883.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            default:
                                // Clear pending request
                                pendingRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // Example: requestCode 2 with track 5 sets track 5 as the notification sound.
        switch(requestCode)
        {
            case 1:
                setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Shows an alert dialog message box with OK and Cancel buttons
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by the button constant; a
        // back press or outside tap goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestId, int selectedTrack)
    {
        pendingRequestCode = requestId;
        pendingPermissionTrack = selectedTrack;

        // OK opens the system write-settings screen for this package with request code 50.
        // onActivityResult then rechecks the grant and continues to the storage step with the
        // remembered action and track.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        // Launch settings activity
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.welrano.bandams"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        // Clear pending action
                        pendingRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Stops blinking of the current time
     */
    private void stopBlinking()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the now playing TextView
     */
    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the title survives re-creation
        // through the bundle.
        statusText = title;

        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if(titleView != null)
            titleView.setText(title);
    }

    /**
     * Updates the UI to reflect the current position of the seek bar, and the
     * current track
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call. With the service holding this playlist the bar
        // is enabled and set from the service's duration and position; otherwise the controls
        // return to the stopped state.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            if(audioService != null && isCurrentlyPlaying())
            {
                String text;

                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was cleared, nothing is stored, or
                    // the no_track placeholder is showing, so an error message set as title is
                    // kept.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second progressUpdater loop only while the service is
                    // playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Relay user's change to audio service
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek the service, and only while this playlist is current;
                    // setProgress calls from code arrive with fromUser false and are ignored.
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isCurrentlyPlaying())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
                return;
            }

            // Default UI, stopped state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Updates the shuffle indicator
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.PlaybackOrder order)
    {
        ImageButton ivRef = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(ivRef != null)
        {
            int color;

            // SEQUENTIAL resets the icon and tints it activeColor; SHUFFLE keeps the icon and
            // tints it normalColor; any other order resets the icon in activeColor.
            switch(order)
            {
                case SEQUENTIAL:
                    ivRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    ivRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivRef.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ivRef.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the play and pause visibility
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // otherwise.
        boolean current = (isPlaying && isCurrentlyPlaying());

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null)
        {
            if(current)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
        {
            if(current)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the repeat indicator
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView ivRef = (ImageView)findViewById(R.id.indicator_repeat);

        if(ivRef != null)
        {
            int color;

            // OFF shows the plain repeat icon in activeColor; ONE_TRACK shows the repeat-one icon
            // and ALL_TRACKS the plain icon, both in normalColor.
            switch(mode)
            {
                case OFF:
                    ivRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    ivRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    ivRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRef.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    ivRef.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ivRef.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ivRef.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets repeat mode in audio service, and also saves preference
     */
    private void setRepeatModeWithMessage(Playlist.RepeatMode mode, String message)
    {
        // The mode goes to the service, the playlist, the indicator and the REPEAT_MODE
        // preference, which getRepeatMode reads first, so it also applies in later sessions. A
        // null or empty message shows no toast.
        if(audioService != null)
            audioService.setRepeatMode(mode);

        if(playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save mode in preferences
        SharedPreferences prefs = getPlayerPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show message if passed
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets playlist mode in audio service, and also saves preference
     */
    private void setPlaylistModeWithMessage(Playlist.PlaybackOrder order, String message)
    {
        // Choosing SHUFFLE reshuffles this playlist on every call; SEQUENTIAL only changes the
        // order flag. The PLAYLIST_MODE preference keeps the choice for later sessions.
        if(playlist != null)
        {
            playlist.playbackOrder = order;

            if(order == Playlist.PlaybackOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = order;

            // Shuffle service playlist unless it holds the same items as this one
            if(order == Playlist.PlaybackOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItems(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(order);

        // Save mode in preferences
        SharedPreferences prefs = getPlayerPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // Show message if passed
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Merges the loaded playlist with the service playlist and hands it to the service
     */
    private void mergeWithServicePlaylist(Playlist playlist)
    {
        // Callers assign the loaded playlist to the field before calling, so the parameter and
        // this.playlist are the same object here. When the service playlist does not match but is
        // the same list, the current track carries over: the service's index if it still points at
        // the service's current item, otherwise that item found in the new playlist by item, then
        // by uri.
        if(audioService == null || playlist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null)
        {
            Playlist.sync();

            if(!servicePlaylist.matches(this.playlist))
            {
                if(!servicePlaylist.isSameAs(playlist))
                    return;

                // Keep the same current item as the service
                int currentIndex = servicePlaylist.getCurrentIndex();

                if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if(currentItem != null)
                    {
                        currentIndex = playlist.indexOf(currentItem);

                        if(currentIndex == -1)
                            currentIndex = playlist.indexOf(currentItem.uri);
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }

                // An index of -1 or one outside the new playlist leaves its current index as it
                // was.
                if(playlist.isValidIndex(currentIndex))
                    playlist.setCurrentIndex(currentIndex);
            }

            // The new playlist takes the service's player state and is then handed to the service
            // with start position 0.
            playlist.playerState = audioService.getState();
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Shows a toast message
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Checks if the specified url differs from the last failed one
     */
    private boolean isDifferentFromLastHtml(String url)
    {
        // A null url counts as not different, so it never starts a stream lookup.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Fills the track information fields from the item and its stream data
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;

        // Null or the shared empty instance yields just the item title and no stream block.
        // Example: item title "Station" with song title "Song" gives "Station", two line
        // separators, then "Song". The stream block lists status, current and unique listeners,
        // peak, maximum and bitrate, one per line. Artist, album and year become empty so their
        // sections hide.
        if(info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Closes the wait dialog and shows the track information dialog
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // The lookup fields clear at once, but the dialog swap is posted to run in order on the
        // main thread: remove wait dialog 3, fill the fields, scroll to the top, and set
        // showingTrackInfo before showDialog(2), because refreshTrackInfoViews does nothing while
        // it is false.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles results from activities started by this activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Handle result from write settings activity
        if(requestCode == 50)
        {
            // Request code 50 is the write-settings screen. On a grant the remembered action
            // continues only if both pending fields are set; on refusal both are cleared.
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingPermissionTrack != -1)
                    requestStoragePermission(pendingRequestCode, pendingPermissionTrack);
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                // An empty grant array, as when the request is interrupted, counts as denied.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always reset last request code or type
        pendingRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Example: title "T", artist "A", no album, year "Y" and remote uri U give listening_to("T
        // (A, Y) U"). Local items get no address. Without a title the uri alone is used; with
        // neither, listening_to gets an empty string.
        String result = "";

        if(audioItem != null)
        {
            String title = audioItem.title;

            if(title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if(hasArtist || hasAlbum || hasYear)
                {
                    result = title + " (";

                    if(hasArtist)
                    {
                        result += artist;

                        if(hasAlbum)
                            result += ", " + album;

                        if(hasYear)
                            result += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        result += album;

                        if(hasYear)
                            result += ", " + year;
                    }
                    else if(hasYear)
                        result += year;

                    result += ")";
                }
                else
                    result = title;

                if(audioItem.isRemote())
                {
                    if(result.length() > 0)
                        result += " ";

                    result += audioItem.uri;
                }
            }
            else if(audioItem.uri != null && audioItem.uri.length() > 0)
                result = audioItem.uri;
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Broadcast receiver for handling set ringtone service events
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.welrano.bandams.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welrano.bandams.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast receiver for handling playlist manager service events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist activityPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaybackOrder playbackOrder;
                // reloadPlaylist is decided against the old playlist before it is replaced: it
                // stays true only when the service is known and holds no playlist or one equal to
                // the current one.
                boolean reloadPlaylist = true;

                // Reload service playlist only if it is missing or the same as this one
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    reloadPlaylist = false;

                repeatMode = getRepeatMode();
                playbackOrder = getShuffleMode();

                activityPlaylist = Audio623883_PlaylistManager.getLoadedPlaylist();

                if(activityPlaylist != null)
                {
                    // The loaded playlist takes the stored repeat and shuffle modes, is merged
                    // with the service's playlist, shown, and saved back to the JSON file.
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Merge with service playlist
                    mergeWithServicePlaylist(playlist);

                    // Refresh interface
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist
                    savePlaylist();

                    if(reloadPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    canUpdateTitle();

                    refreshPlaybackUi();
                    isPlaybackBlocked();

                    // Start blinking again if paused
                    if(audioService != null && isCurrentlyPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }

                    isRefreshNeeded();
                }
            }
            else if("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy the playlist is expanded from resources instead.
                expandPlaylist();
            }
            else if("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean reloadPlaylist = true;
                Playlist activityPlaylist;
                Playlist.RepeatMode repeatMode;
                Playlist.PlaybackOrder playbackOrder;

                // Reload service playlist only if it is missing or the same as this one
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    reloadPlaylist = false;

                repeatMode = getRepeatMode();
                playbackOrder = getShuffleMode();

                activityPlaylist = Audio623883_PlaylistManager.getLoadedPlaylist();

                if(activityPlaylist != null)
                {
                    playlist = activityPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    // Merge with service playlist
                    mergeWithServicePlaylist(playlist);

                    // Refresh interface
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(reloadPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isRefreshNeeded();
                }

                // Stop progress animation
                stopRefreshAnimation();
            }
            else if("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.welrano.bandams.Audio623883.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must hold a PlaylistStatus name. Only ERROR_EXPANDING changes the screen,
                // by stopping the spinner.
                String statusString = intent.getStringExtra("com.welrano.bandams.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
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
     * Broadcast receiver for handling audio cache service events
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isRefreshNeeded();
        }
    }

    /**
     * Broadcast receiver for handling audio service events
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Events are dropped unless the service holds this playlist, so playback of another
            // playlist does not change these controls.
            String action = intent.getAction();

            // Ignore events for other playlists
            if(!isCurrentlyPlaying())
                return;

            if("com.welrano.bandams.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.welrano.bandams.extra.STATE");

                intent.getIntExtra("com.welrano.bandams.extra.PLAYER_TYPE", 0);

                // STATE must hold a PlayerState name; valueOf throws for null or any other value.
                switch(AudioService.PlayerState.valueOf(state))
                {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // any audio plays.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the position and replaces a real title with an empty one,
                    // leaving the no_track placeholder as it is.
                    case Stopped:
                        // Reset position
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        canUpdateTitle();
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and blinks the current time until a later state
                    // stops it.
                    case Paused:
                        updatePlayPauseVisibility(false);

                        // Start blinking
                        if(blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Update visible list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.welrano.bandams.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // SEEK_POSITION reads as 0 when the extra is missing.
                    int position = intent.getIntExtra("com.welrano.bandams.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    isPlaybackBlocked();
                }
            }
            else if("com.welrano.bandams.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingShown();

                String text = intent.getStringExtra("com.welrano.bandams.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows the no_track placeholder; while stopped, non-empty
                // text is blanked when a real title is showing.
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if("com.welrano.bandams.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.welrano.bandams.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.welrano.bandams.extra.ERROR_MESSAGE");

                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Asynchronous task used to check integrity of downloaded audio items
     * and download any queued items
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist, services
         * and views through it.
         */
        Audio623883 activity;

        /**
         * Checks cache integrity and downloads queued items
         * @return Returns true if recycler view needs updating
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Works only with both a playlist and a bound cache service. For each item with a
            // cache record: a cached flag without a readable file is cleared, and a DOWNLOADED
            // record without the flag gains it when the file exists, otherwise falls back to NONE.
            // With the playback service known, queued downloads also start and play states are
            // realigned.
            boolean changed = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    boolean current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if(activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if(cacheItem.cached)
                                {
                                    // Example: a set flag with storage unavailable is cleared even
                                    // if the file is present.
                                    if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only when CachePrefs allows it,
                                // and never for live sources or items that are not downloadable.
                                if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioItem.isDownloadable() && !audioItem.source.isLive())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!current || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item of this playlist becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // when the service is neither playing nor paused its record is left as
                            // it is.
                            if(current && isCurrentItem)
                            {
                                CacheItem.CacheState newStatus;

                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                        continue;

                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the cached flags and DOWNLOADED records
                    // are reconciled; no downloads start and no play states change.
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if(audioItem != null)
                        {
                            String url = audioItem.uri;

                            if(activity.audioCacheService.containsItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if(cacheItem.cached)
                                {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // changed is the Boolean from doInBackground; the list redraws only if a record
            // changed and the task was not cancelled.
            Boolean changed = (Boolean)result;

            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
