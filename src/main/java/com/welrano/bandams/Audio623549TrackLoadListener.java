package com.welrano.bandams;

/**
 * Listener waiting on result of external async task.
 */
final class Audio623549TrackLoadListener implements StreamInfoTask.TrackLoadListener {
  final Audio623549 outer;
  final AudioItem item;
  
  Audio623549TrackLoadListener(Audio623549 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override public final void onInfoLoaded(ShoutcastInfo result) {
    outer.showTrackInfo(item, result);
  }
  @Override public final void onLoadError(String url, int errorType) {
    // Only error types -3 and -1 keep the URL on outer; other errors leave it unchanged.
    if (errorType == -3 || errorType == -1) {
      outer.lastBadHtml = url;
    }
  }
}
