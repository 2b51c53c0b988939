package com.welrano.bandams;

final class Audio623884$18 implements Runnable {
    final Audio623884 this$0;

    final AudioItem number;

    Audio623884$18(Audio623884 audio, AudioItem number) {
        this$0 = audio;
        this.number = number;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Unlike the details-loaded path, this runs before showingTrackInfo is set to true.
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = number.title;
        // No details are available here, so artist, album, year and shoutcast are cleared.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = number.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
