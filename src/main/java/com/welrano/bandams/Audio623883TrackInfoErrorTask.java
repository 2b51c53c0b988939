/*
 * Error path for Audio623883: closes dialog 3 and shows the unable_to_get_track_info message as a
 * long toast, leaving every track field unchanged.
 */
package com.welrano.bandams;

import android.widget.Toast;

final class Audio623883TrackInfoErrorTask
    implements Runnable
{

    Audio623883TrackInfoErrorTask(Audio623883 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio623883 outer;
}
