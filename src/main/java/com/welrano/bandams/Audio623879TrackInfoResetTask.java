/*
 * Resets an Audio623879's track info to a single AudioItem: it clears the artist, album, year and
 * shoutcast text, takes the title and description from the item, refreshes the views, and then
 * removes dialog 3 and shows dialog 2.
 */
package com.welrano.bandams;

final class Audio623879TrackInfoResetTask
    implements Runnable
{

    Audio623879TrackInfoResetTask(Audio623879 activity, AudioItem item)
    {
      this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfo();
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        
        // The views are refreshed only after every field is set, and before the flag is set and
        // the dialog is shown.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio623879 activity;
}
