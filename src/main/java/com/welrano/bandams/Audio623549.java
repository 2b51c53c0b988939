/*
 * Supplies one playlist's name, title, row layout and track arrays to TrackListActivity. It also
 * connects the base class to Audio623549_PlaylistManager's static methods and to this screen's own
 * listener and task classes. Each factory method returns a new object bound to this activity and
 * the given item, so the track info fields those objects write are this screen's fields.
 */
package com.welrano.bandams;

/**
 * The Early Demos playlist screen.
 */
public class Audio623549 extends TrackListActivity {
    @Override
    protected int getTitleId() {
        return R.string.Audio623549_activity_title;
    }

    @Override
    protected String getPlaylistName() {
        return "Audio623549/playlist_6";
    }

    @Override
    protected int[] getTrackArrayIds() {
        // A new array is built on each call, holding the file, title, description and type arrays
        // in that order.
        return new int[] {R.array.Audio623549_track_files, R.array.Audio623549_track_titles,
                R.array.Audio623549_track_descriptions, R.array.Audio623549_track_types};
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio623549;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio623549_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audio623549_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The current playlist is held by the manager, not by this activity, and is reached
        // through static getter and setter calls.
        return Audio623549_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio623549_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        // The loading and expanding checks ask the manager, passing this activity.
        return Audio623549_PlaylistManager.isBusyLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio623549_PlaylistManager.isExpanding(this);
    }

    @Override
    protected StreamInfoTask.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audio623549TrackLoadListener(this, item);
    }

    @Override
    protected TrackDetailsListener newDetailsListener(AudioItem item) {
        return new Audio623549MetadataCallback(this, item);
    }

    @Override
    protected Runnable newResetTask(AudioItem item) {
        return new Audio623549TrackInfoResetTask(this, item);
    }

    @Override
    protected Runnable newErrorTask() {
        return new Audio623549TrackInfoErrorTask(this);
    }
}
