/*
 * Fills the activity's track-info fields once details for a track arrive, then closes dialog 3 and
 * opens dialog 2. The title and description always come from the AudioItem, and the artist, album
 * and year come from the details.
 */
package com.welrano.bandams;

final class Audio623883MetadataCallback
    implements TrackDetailsListener
{

    Audio623883MetadataCallback(Audio623883 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null details object still shows the dialog, with artist, album and year blanked to
        // empty strings rather than left from an earlier track.
        if(details != null)
        {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }

    final Audio623883 outer;
    final AudioItem item;
}
