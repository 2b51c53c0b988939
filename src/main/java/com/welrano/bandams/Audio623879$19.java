package com.welrano.bandams;

import android.widget.Toast;

final class Audio623879$19
    implements Runnable
{
    Audio623879$19(Audio623879 audioitem)
    {
      activity = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio623879 activity;
}
