/*
 * Abstract base for an audio playlist screen; each subclass supplies its title, resource arrays,
 * playlist manager and the manager's shared playlist. onCreate registers playlistReceiver for the
 * manager's replies and, unless the manager is already busy, starts a LOAD of the saved playlist
 * file. A PLAYLIST_NOT_LOADED reply starts an EXPAND, and a LOADED or EXPANDED reply moves the
 * manager's playlist into the adapter. AudioService is bound between onStart and onStop, and a
 * tapped track is played through it. Track info runs from the context menu to the progress dialog,
 * where onPrepareDialog starts a stream, asset or file lookup. showTrackInfo then fills the
 * transient fields and swaps in the info dialog.
 */
package com.welrano.bandams;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen for one audio playlist: it shows the tracks that its playlist manager loads, or expands
 * from the resource arrays and saves, plays a tapped track through AudioService and shows a
 * track's info through the screen's own track-info helpers.
 */
public abstract class TrackListActivity extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// Constants
    static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Every extra sent to the manager is named by this prefix plus a suffix such as FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.welrano.bandams.PlaylistManager.extra.";
    /**
     * 86400 * 1000 = 86,400,000 is computed as an int, which fits, and is then widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 86400 * 1000;

    /**
     * Track-info menu items use this group. Their item id carries the track index.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;
    /**
     * Ids for showDialog. onCreateDialog builds each dialog, and onPrepareDialog runs on every
     * show.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

// Persistent members
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

// State members
    private RecyclerView recyclerView;
    /**
     * Null until the manager reports a loaded or expanded playlist.
     */
    private Playlist playlist;
    /**
     * Set only once the service connects, whereas serviceBound is already true as soon as
     * bindService succeeds.
     */
    private AudioService audioService;
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Every action and broadcast name exchanged with the manager is built from this prefix.
     */
    private String managerPrefix;
    /**
     * Named after the runtime subclass, so each screen keeps its own file. A subclass named
     * AudioOneActivity uses AudioOneActivity_playlist.json.
     */
    private String savedPlaylistFile;
    private MenuItem refreshItem;
    /**
     * Remembers whether the refresh spinner should show, for a menu that is created after the
     * expand starts.
     */
    private boolean expanding;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();

// Transient members
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * The stream statistics text, empty for files and for streams without statistics.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is null when no lookup is pending.
     */
    AudioItem trackInfoItem;
    BaseInfoTask trackInfoTask;
    /**
     * The stream URL whose statistics last could not be read. volatile makes a write from another
     * thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * The info dialog's content view. It is null until that dialog has first been created.
     */
    private View trackInfoView;
    /**
     * Where the info dialog's scroll view is put back to after its texts are refreshed.
     */
    int trackInfoScrollY;

    // The manager's replies: a loaded or expanded playlist is shown, a missing one is expanded
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((managerPrefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (managerPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The playlist is taken from the manager, not from the intent.
                playlist = getManagerPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                hideRefreshAction();
            } else if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A missing or expired saved playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ((managerPrefix + "broadcast.ERROR").equals(action)) {
                hideRefreshAction();
            }
        }
    };

    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service itself, so calls go to it directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    // The screen's title, its playlist's name ("AudioNNN/playlist_K"), its track arrays (files,
    // titles, descriptions, types) and its row layout
    protected abstract int getTitleId();

    protected abstract String getPlaylistName();

    /**
     * expandPlaylist reads indices 0 to 3, so the array needs at least four ids in that order.
     */
    protected abstract int[] getTrackArrayIds();

    protected abstract int getRowLayoutId();

    // The screen's playlist manager
    protected abstract Class<?> getManagerClass();

    /**
     * Must match the prefix of the manager's action and broadcast names, or no reply reaches
     * playlistReceiver.
     */
    protected abstract String getManagerPrefix();

    protected abstract Playlist getManagerPlaylist();

    /**
     * expandPlaylist stores a freshly built playlist here before it asks the manager to expand it.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    protected abstract boolean isManagerLoading();

    protected abstract boolean isManagerExpanding();

    // The screen's track-info helpers
    protected abstract StreamInfoTask.TrackLoadListener newTrackLoadListener(AudioItem item);

    protected abstract TrackDetailsListener newDetailsListener(AudioItem item);

    protected abstract Runnable newResetTask(AudioItem item);

    protected abstract Runnable newErrorTask();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleId());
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
        // themeHelper is static, so every instance of every subclass shares it.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitleId());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        managerPrefix = getManagerPrefix();
        // getClass() is the concrete subclass, so the file name differs per screen.
        savedPlaylistFile = getClass().getSimpleName() + "_playlist.json";

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The playlist is still null here, so the list starts empty until setPlaylist is called
        // from playlistReceiver.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));
        // A row's menu ends here, where the adapter's download and playback items that this
        // screen does not offer are taken out again
        recyclerView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Removes every group id in the inclusive range except PLAY_GROUP, so a row menu
                // ends up with play and the items added by onCreateTrackContextMenu.
                for (int group = PlaylistAdapter.DOWNLOAD_AND_PLAY_GROUP; group <= PlaylistAdapter.DELETE_DOWNLOAD_GROUP; group++)
                    if (group != PlaylistAdapter.PLAY_GROUP)
                        menu.removeGroup(group);
            }
        });

        // The receiver is registered before loadPlaylist starts the manager, so no reply can
        // arrive before it listens.
        IntentFilter filter = new IntentFilter();
        for (String reply : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(managerPrefix + "broadcast." + reply);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // A load or expand that is still running reports through playlistReceiver.
        if (!isManagerLoading())
            loadPlaylist();
        else if (isManagerExpanding())
            showRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Unregistered so that manager replies no longer touch this activity's views.
        broadcastManager.unregisterReceiver(playlistReceiver);
        if (trackInfoTask != null) {
            // Cancelling also asks the task to interrupt its thread. Clearing the field drops the
            // reference.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Held from the bind, so a stop before the service connects still unbinds it
        if (!serviceBound)
            serviceBound = bindService(new Intent("com.welrano.bandams.audio.action.START", null, this, AudioService.class),
                        audioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds even if the service never connected, because serviceBound was set by bindService
        // itself.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
        }
    }

    // The saved playlist is used while it is less than a day old
    private void loadPlaylist() {
        // The application context is used, so the request does not hold this activity.
        Intent intent = new Intent(managerPrefix + "action.LOAD", null, getApplicationContext(), getManagerClass());
        intent.putExtra(EXTRA_PREFIX + "FILENAME", savedPlaylistFile);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", ONE_DAY_MILLISECS);
        startService(intent);
    }

    // The manager fills an empty playlist from the resource arrays and saves it
    private void expandPlaylist() {
        // The class name and playlist name identify the new, empty playlist. The manager fills it
        // from the arrays in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(getClass().getName(), getPlaylistName());
        setManagerPlaylist(expander.build());
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, getApplicationContext(), getManagerClass());
        int[] trackArrays = getTrackArrayIds();
        // The four resource ids go in the order files, titles, descriptions, types, taken from
        // indices 0 to 3.
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", trackArrays[0]);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", trackArrays[1]);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", savedPlaylistFile);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until playlistReceiver gets PLAYLIST_EXPANDED or ERROR.
        showRefreshAction();
    }

    private void showRefreshAction() {
        expanding = true;
        // Before the menu exists, only the flag is set. onCreateOptionsMenu applies it later.
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    private void hideRefreshAction() {
        expanding = false;
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_refresh_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // An expand started before the menu was inflated shows its spinner now.
        if (expanding)
            MenuItemCompat.expandActionView(refreshItem);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always rebuilds from the resource arrays and replaces the saved file.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        playTrack(trackIndex);
    }

    private void playTrack(int trackIndex) {
        // A tap before the playlist loads or the service connects is ignored, as is an index the
        // playlist rejects.
        if (playlist != null && audioService != null && playlist.isValidIndex(trackIndex)) {
            playlist.setCurrentIndex(trackIndex);
            // The service gets this playlist with its current index already set to the tapped
            // track.
            audioService.setPlaylist(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.welrano.bandams.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The rows mark the new current track
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // With no playlist, or no item at that index, the menu gets neither a header nor a
        // track-info item.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    // Track info opens the progress dialog, whose preparation starts the lookup
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item's id is read as a track index. An id that names no track falls through to the
        // superclass.
        AudioItem selected = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (selected == null)
            return super.onContextItemSelected(item);
        if (item.getGroupId() == TRACK_INFO_MENU_GROUP) {
            // The item is stored before showDialog, because onPrepareDialog reads it from this
            // field.
            trackInfoItem = selected;
            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
        } else if (item.getGroupId() == PlaylistAdapter.PLAY_GROUP) {
            playTrack(item.getItemId());
        } else
            return super.onContextItemSelected(item);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG_ID) {
            // The view is kept because refreshTrackInfoViews finds the texts through it on every
            // show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag makes refreshTrackInfoViews do nothing until
                            // showTrackInfo sets it again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // An indeterminate spinner, since the lookup reports no progress.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and removes the dialog.
                    if (trackInfoTask != null)
                        trackInfoTask.cancel(true);
                    // The pending item and task are dropped. removeDialog dismisses the dialog and
                    // makes the next request build a new one.
                    clearTrackInfo();
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Fills the views from the fields that showTrackInfo has just set.
            refreshTrackInfoViews();
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            AudioItem item = trackInfoItem;
            // A prepare without a pending item, for example after cancelling, only posts the
            // screen's error task.
            if (item == null) {
                handler.post(newErrorTask());
            } else if (item.source.isLive()) {
                // A stream whose statistics failed last time opens at once with empty info
                if (differsFromLastHtml(item.uri)) {
                    StreamInfoTask streamTask = new StreamInfoTask(newTrackLoadListener(item));
                    trackInfoTask = streamTask;
                    // The task is kept in trackInfoTask, so a cancel or onDestroy can stop it.
                    streamTask.execute(new String[]{item.uri});
                } else {
                    // Passing the empty info shows the title and description with no statistics
                    // section.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(newDetailsListener(item));
                trackInfoTask = assetTask;
                try {
                    String folder = playlist.folder;
                    // Folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder
                    // uses the uri as it is.
                    String uriFile = folder == null || "".equals(folder) ? item.uri : (folder + "/" + item.uri);
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uriFile)});
                } catch (IOException e) {
                    e.printStackTrace();
                    // If the asset cannot be opened, no task runs. The pending lookup is dropped
                    // and the reset task is posted.
                    clearTrackInfo();
                    handler.post(newResetTask(item));
                }
            } else {
                FileInfoTask fileTask = new FileInfoTask(newDetailsListener(item));
                trackInfoTask = fileTask;
                // Any item that is neither live nor an asset is read as a file path by
                // FileInfoTask.
                fileTask.execute(new String[]{item.uri});
            }
        }
    }

    // True unless the URL is the last one whose statistics could not be read
    private boolean differsFromLastHtml(String url) {
        // A null URL also counts as not differing, so such a stream shows empty info at once.
        return url != null && !url.equals(lastBadHtml);
    }

    // Replaces the progress dialog with the track info dialog, with the stream's statistics
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup is cleared at once, while the dialog swap waits for the handler.
        clearTrackInfo();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before the info dialog shows, so the two never
                // appear together.
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                String eol = System.getProperty("line.separator");
                trackTitle = item.title;
                trackShoutcast = "";
                // A null or the shared empty instance leaves trackShoutcast empty, which hides the
                // statistics section.
                if (info != null && info != ShoutcastInfo.empty()) {
                    if (info.getSongTitle().length() > 0)
                        trackTitle = item.title + eol + eol + info.getSongTitle();
                    // Five lines: online state, current and unique listeners, peak, maximum and
                    // bitrate. online 0 means offline.
                    trackShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }
                // Streams have no tags, so these sections are hidden.
                trackArtist = trackAlbum = trackYear = "";
                trackDescription = item.description;
                prepareTrackInfo();
                // The flag must be set before showDialog, because the prepare step only fills the
                // views while it is true.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
            }
        });
    }

    // Ends the pending lookup
    void clearTrackInfo() {
        // Only the references are dropped, and the task is not cancelled.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // The track info dialog opens at its top
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Pushes the track info fields into the dialog's views while it is showing
    void refreshTrackInfoViews() {
        // Does nothing before the info dialog is built or after it is closed.
        if (!showingTrackInfo || trackInfoView == null)
            return;
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        // A null or empty title shows the no-title string.
        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackDescription);
        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // Posted, so the scroll happens after the new texts are laid out.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.scrollTo(0, trackInfoScrollY);
            }
        });
    }

    // A section whose text is null or empty is hidden with its heading and line
    private void showSection(int headingId, int lineId, int textId, String text) {
        // Text is still set on a hidden section, so the view never keeps an old value.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }
}
