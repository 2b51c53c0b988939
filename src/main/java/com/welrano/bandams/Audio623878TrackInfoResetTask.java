/*
 * Removes dialog 3, clears and prepares the track info, fills only the title and description from
 * the item with the other fields blanked, then refreshes the views and shows dialog 2.
 */
package com.welrano.bandams;

final class Audio623878TrackInfoResetTask implements Runnable {
  final Audio623878 outer;
  final AudioItem item;
  
  Audio623878TrackInfoResetTask(Audio623878 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.prepareTrackInfo();
    outer.trackTitle = item.title;
    outer.trackArtist = outer.trackAlbum = outer.trackYear = 
     outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
