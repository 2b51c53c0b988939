/*
 * Fills the activity's track info from the item alone, blanking artist, album, year and shoutcast,
 * then shows the track info dialog in place of the progress dialog.
 */
package com.welrano.bandams;

final class Audio623884TrackInfoResetTask implements Runnable {
    final Audio623884 activity;

    final AudioItem item;

    Audio623884TrackInfoResetTask(Audio623884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio623884.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        // prepareTrackInfo runs here before the fields are set, whereas the metadata callback
        // calls it after refreshTrackInfoViews.
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio623884.DIALOG_TRACK_INFO);
    }
}
