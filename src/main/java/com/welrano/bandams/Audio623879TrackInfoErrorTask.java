/*
 * On failure to get track info, closes dialog 3 on the Audio623879 screen and shows a long toast;
 * no track fields change.
 */
package com.welrano.bandams;

import android.widget.Toast;

final class Audio623879TrackInfoErrorTask
    implements Runnable
{
    Audio623879TrackInfoErrorTask(Audio623879 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio623879 activity;
}
