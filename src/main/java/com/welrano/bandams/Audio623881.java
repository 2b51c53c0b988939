/*
 * Supplies one playlist's name, title, row layout and track arrays to TrackListActivity. It also
 * routes the base class's manager calls to Audio623881_PlaylistManager through its
 * getActionPrefix, getLoadedPlaylist, setLoadedPlaylist, isLoading and isExpanding methods. Each
 * factory method returns a new listener or task bound to this activity, so the track info those
 * objects write lands on this screen.
 */
package com.welrano.bandams;

/**
 * The Acoustic Nights playlist screen.
 */
public class Audio623881 extends TrackListActivity {
    @Override
    protected int getTitleId() {
        return R.string.Audio623881_activity_title;
    }

    @Override
    protected String getPlaylistName() {
        return "Audio623881/playlist_3";
    }

    @Override
    protected int[] getTrackArrayIds() {
        // A new array is built on each call, holding files, titles, descriptions and types in that
        // order.
        return new int[] {R.array.Audio623881_track_files, R.array.Audio623881_track_titles,
                R.array.Audio623881_track_descriptions, R.array.Audio623881_track_types};
    }

    @Override
    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio623881;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio623881_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix() {
        return Audio623881_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The loaded playlist is held by the manager through static calls, not in this activity.
        return Audio623881_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio623881_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoading() {
        return Audio623881_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio623881_PlaylistManager.isExpanding(this);
    }

    @Override
    protected StreamInfoTask.TrackLoadListener newTrackLoadListener(AudioItem item) {
        return new Audio623881TrackLoadListener(this, item);
    }

    @Override
    protected TrackDetailsListener newDetailsListener(AudioItem item) {
        return new Audio623881MetadataCallback(this, item);
    }

    @Override
    protected Runnable newResetTask(AudioItem item) {
        return new Audio623881TrackInfoResetTask(this, item);
    }

    @Override
    protected Runnable newErrorTask() {
        return new Audio623881TrackInfoErrorTask(this);
    }
}
