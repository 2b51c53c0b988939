/*
 * Shows dialog 2 for one item when no details are available, with only the title and description
 * set and every other trackInfo field blank.
 */
package com.welrano.bandams;

final class Audio623883TrackInfoResetTask
    implements Runnable
{

    Audio623883TrackInfoResetTask(Audio623883 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Runs before the fields are set and before showingTrackInfo becomes true, the reverse of
        // the order in Audio623883MetadataCallback.
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio623883 outer;
    final AudioItem item;
}
