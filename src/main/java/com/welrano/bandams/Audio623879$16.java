package com.welrano.bandams;

/**
 * Reports the result of loading track info for one item back to the Audio623879 it was created
 * with.
 */
final class Audio623879$16 implements StreamInfoTask.TrackLoadListener
{

    Audio623879$16(Audio623879 audioService, AudioItem audioitem)
    {
      activity = audioService;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // remember the response for these error codes
        if (i == -3 || i == -1)
          activity.lastBadHtml = s;
    }

    final AudioItem item;
    final Audio623879 activity;
}
