package com.welrano.bandams;

final class Audio623884$16 implements StreamInfoTask.TrackLoadListener {
    final Audio623884 this$0;

    final AudioItem number;

    Audio623884$16(Audio623884 audio, AudioItem number) {
        this$0 = audio;
        this.number = number;
    }

    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        this$0.showTrackInfo(number, shoutcastInfo);
    }

    @Override
    public final void onLoadError(final String string, final int n) {
        // Only error codes -3 and -1 keep the string in lastBadHtml; all other codes are ignored.
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = string;
        }
    }
}
