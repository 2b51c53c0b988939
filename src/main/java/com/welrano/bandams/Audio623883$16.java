package com.welrano.bandams;

final class TrackLoadCallback implements StreamInfoTask.TrackLoadListener {

    TrackLoadCallback(Audio623883 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onLoadError(String s, int i) {
        // Only error codes -3 and -1 record the URL as lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
    final Audio623883 outer;
    final AudioItem item;
}
