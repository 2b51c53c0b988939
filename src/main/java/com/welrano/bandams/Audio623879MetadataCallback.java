/*
 * When tag details for one item arrive, fills the trackInfo fields of the given Audio623879 from
 * the item and the details, then replaces dialog 3 with dialog 2.
 */
package com.welrano.bandams;

final class Audio623879MetadataCallback implements TrackDetailsListener
{

    Audio623879MetadataCallback(Audio623879 activity, AudioItem item)
    {
      this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details)
    {
        // Replaces dialog 3 with dialog 2 once the details arrive.
        activity.removeDialog(3);
        // Clearing comes first so that none of the values set below is wiped; the title always
        // comes from the item.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        
        // Missing details give empty strings rather than nulls. The shoutcast field is always
        // cleared.
        if(details != null) {
          activity.trackInfoArtist = details.artist;
          activity.trackInfoAlbum = details.album;
          activity.trackInfoYear = details.year;
        } else {
          activity.trackInfoArtist = "";
          activity.trackInfoAlbum = "";
          activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // Runs after the fields are filled and showingTrackInfo is true, the reverse of the order
        // in Audio623879TrackInfoResetTask.
        activity.prepareTrackInfo();
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio623879 activity;
}
