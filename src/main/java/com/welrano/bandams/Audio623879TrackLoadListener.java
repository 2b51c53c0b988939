/*
 * Forwards the outcome of a stream info load for one AudioItem to its Audio623879: a loaded
 * ShoutcastInfo goes to showTrackInfo, error codes -1 and -3 store the failing URL in lastBadHtml,
 * and other codes are ignored.
 */
package com.welrano.bandams;

final class Audio623879TrackLoadListener implements StreamInfoTask.TrackLoadListener
{

    Audio623879TrackLoadListener(Audio623879 activity, AudioItem item)
    {
      this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String url, int code)
    {
        // remember the URL for these error codes
        if (code == -3 || code == -1)
          activity.lastBadHtml = url;
    }

    final AudioItem item;
    final Audio623879 activity;
}
