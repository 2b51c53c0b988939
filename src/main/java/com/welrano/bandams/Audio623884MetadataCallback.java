/*
 * Takes the tag lookup result for one item and turns it into the activity's track info dialog: the
 * item supplies the title and description, and the tags supply the artist, album and year.
 */
package com.welrano.bandams;

final class Audio623884MetadataCallback implements TrackDetailsListener {
    final Audio623884 activity;

    final AudioItem item;

    Audio623884MetadataCallback(Audio623884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails audioTrackDetails) {
        // The progress dialog is dismissed before the track info dialog is shown.
        activity.removeDialog(Audio623884.DIALOG_PROGRESS);
        // Fields are set after clearTrackInfo, so refreshTrackInfoViews shows the new values.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so none of them is left
        // null.
        if (audioTrackDetails != null) {
            activity.trackInfoArtist = audioTrackDetails.artist;
            activity.trackInfoAlbum = audioTrackDetails.album;
            activity.trackInfoYear = audioTrackDetails.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, since the tag lookup supplies no value for
        // it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfo();
        activity.showDialog(Audio623884.DIALOG_TRACK_INFO);
    }
}
