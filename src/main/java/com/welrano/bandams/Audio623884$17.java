package com.welrano.bandams;

final class Audio623884$17 implements TrackDetailsListener {
    final Audio623884 this$0;

    final AudioItem number;

    Audio623884$17(Audio623884 audio, AudioItem number) {
        this$0 = audio;
        this.number = number;
    }

    @Override
    public final void onTrackDetails(final TrackDetails audioTrackDetails) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        this$0.removeDialog(3);
        // Fields are set after resetTrackInfo, so refreshTrackInfoViews shows the new values.
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = number.title;
        if (audioTrackDetails != null) {
            this$0.trackInfoArtist = audioTrackDetails.artist;
            this$0.trackInfoAlbum = audioTrackDetails.album;
            this$0.trackInfoYear = audioTrackDetails.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = number.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        // Runs after showingTrackInfo is set to true.
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
