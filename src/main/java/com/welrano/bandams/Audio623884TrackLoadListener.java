package com.welrano.bandams;

final class Audio623884TrackLoadListener implements StreamInfoTask.TrackLoadListener {
    final Audio623884 activity;

    final AudioItem item;

    Audio623884TrackLoadListener(Audio623884 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onLoadError(final String url, final int errorType) {
        // Only error codes -3 and -1 keep the url in lastBadHtml; all other codes are ignored.
        if (errorType == -3 || errorType == -1) {
            activity.lastBadHtml = url;
        }
    }
}
