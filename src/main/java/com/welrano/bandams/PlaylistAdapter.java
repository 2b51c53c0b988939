/*
 * Binds each track of the current Playlist to a row inflated from the given layout, and routes
 * taps and long presses to the two listeners by adapter position. setPlaylist can swap the
 * Playlist at any time. While it is null the list shows no rows and a long press adds no track
 * items. A row's label depends on whether it is the playlist's current index, on the playlist's
 * player state, and on whether AudioCacheService finds a cached file for the track's uri.
 */
package com.welrano.bandams;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each with the title, the description and whether the
 * track is the current one, playing, or downloaded. A tap plays the track; a long press opens the
 * track's context menu: the screen's own items, then the download and playback items that fit.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    // The groups that the screens' onContextItemSelected handle
    static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    static final int DOWNLOAD_GROUP = 12;
    static final int CANCEL_DOWNLOAD_GROUP = 13;
    static final int PLAY_GROUP = 14;
    static final int PAUSE_GROUP = 16;
    static final int STOP_GROUP = 17;
    static final int REWIND_GROUP = 18;
    static final int DELETE_DOWNLOAD_GROUP = 19;

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            status = (TextView) row.findViewById(R.id.status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives it as is.
            itemClickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen adds its items first, so they appear above the download and playback
            // items added next.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addTrackItems(menu, position);
        }
    }

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Rebinds every row, because the new list can differ in size and content from the old one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is not null here: getItemCount returns 0 for a null playlist, so no row is ever
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A status of 0 means no label. For example, the current track while Paused shows
        // track_paused, and a cached track that is not current shows track_downloaded. The current
        // track never shows the downloaded label.
        int status = 0;
        if (playlist.isCurrentIndex(position))
            status = playlist.playerState == AudioService.PlayerState.Playing ? R.string.track_playing
                    : playlist.playerState == AudioService.PlayerState.Paused ? R.string.track_paused : R.string.track_current;
        else if (isCached(item))
            status = R.string.track_downloaded;
        holder.status.setText(status != 0 ? context.getString(status) : "");
    }

    private static boolean isCached(AudioItem item) {
        // Looked up on every bind and every menu build; a track counts as cached whenever a file
        // is found for its uri.
        return AudioCacheService.findCachedFile(item.uri) != null;
    }

    // The download and playback items that fit the track, below the screen's own items
    private void addTrackItems(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null)
            return;
        // A current track whose player is Stopped is treated like any other track and gets Play
        // but no Pause, Stop or Rewind.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        if (item.isDownloadable() && !isCached(item)) {
            // Each item's id is the row position, so the screen's onContextItemSelected can tell
            // the track from the item's id and the action from its group.
            menu.add(DOWNLOAD_AND_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(CANCEL_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Play appears for every non-current track and for the current one while Paused. A Playing
        // current track gets Pause, Stop and Rewind instead.
        if (!current || playlist.playerState == AudioService.PlayerState.Paused)
            menu.add(PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
        if (current) {
            if (playlist.playerState == AudioService.PlayerState.Playing)
                menu.add(PAUSE_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(STOP_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(REWIND_GROUP, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        // A cached track gets Delete download. It never gets the download items, because those
        // need the track to be uncached.
        if (isCached(item))
            menu.add(DELETE_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_download);
    }
}
