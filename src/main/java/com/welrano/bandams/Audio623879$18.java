package com.welrano.bandams;

/**
 * Shows dialog 2 without any track details.
 */
final class Audio623879$18
    implements Runnable
{

    Audio623879$18(Audio623879 audioitem, AudioItem audioitem1)
    {
      activity = audioitem;
        item = audioitem1;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.forceWindowFullscreen();
        activity.setLastOrientation();
        
        activity.NEW_playlistTitle = item.title;
        // Artist, album, year and shoutcast are always cleared; only the title and description
        // come from the item.
        activity.NEW_playlistArtist = "";
        activity.NEW_playlistAlbum = "";
        activity.NEW_playlistYear = "";
        activity.NEW_playlistShoutcast = "";
        activity.NEW_playlistDesc = item.description;
        
        activity.resetTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio623879 activity;
}
