package com.welrano.bandams;

final class Audio623883TrackLoadListener implements StreamInfoTask.TrackLoadListener {

    Audio623883TrackLoadListener(Audio623883 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String url, int code) {
        // Only error codes -3 and -1 record the URL as lastBadHtml. Other codes are ignored.
        if (code == -3 || code == -1)
            outer.lastBadHtml = url;
    }
    final Audio623883 outer;
    final AudioItem item;
}
