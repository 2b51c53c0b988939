package com.welrano.bandams;

import android.widget.Toast;

final class Audio623883$19
    implements Runnable
{

    Audio623883$19(Audio623883 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio623883 outer;
}
