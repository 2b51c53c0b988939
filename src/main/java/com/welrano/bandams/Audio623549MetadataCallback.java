/*
 * Fills the owning screen's track fields from the item and the fetched details, then refreshes the
 * views and shows dialog 2 after removing dialog 3.
 */
package com.welrano.bandams;

/**
 * Callback for audio metadata.
 */
final class Audio623549MetadataCallback implements TrackDetailsListener {
  final Audio623549 outer;
  final AudioItem item;
  
  Audio623549MetadataCallback(Audio623549 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = item.title;
    if (details != null) {
      outer.trackArtist = details.artist;
      outer.trackAlbum = details.album;
      outer.trackYear = details.year;
    } else {
      // Null details still show the dialog, with only the title and description taken from the
      // item.
      outer.trackArtist = outer.trackAlbum = outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    // Runs after the fields are filled, whereas Audio623549TrackInfoResetTask runs it before filling them.
    outer.prepareTrackInfo();
    outer.showDialog(2);
  }
}
