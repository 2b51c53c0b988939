package com.welrano.bandams;

final class Audio623879$17 implements TrackDetailsListener
{

    Audio623879$17(Audio623879 audioService, AudioItem audioitem)
    {
      activity = audioService;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        // Replaces dialog 3 with dialog 2 once the details arrive.
        activity.removeDialog(3);
        activity.forceWindowFullscreen();
        activity.NEW_playlistTitle = item.title;
        
        // Missing details give empty strings rather than nulls. The shoutcast field is always
        // cleared.
        if(trackdetails != null) {
          activity.NEW_playlistArtist = trackdetails.artist;
          activity.NEW_playlistAlbum = trackdetails.album;
          activity.NEW_playlistYear = trackdetails.year;
        } else {
          activity.NEW_playlistArtist = "";
          activity.NEW_playlistAlbum = "";
          activity.NEW_playlistYear = "";
        }
        activity.NEW_playlistShoutcast = "";
        
        activity.NEW_playlistDesc = item.description;
        // All NEW_ fields are set and the dialog is reset before showDialog(2).
        activity.resetTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.setLastOrientation();
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio623879 activity;
}
