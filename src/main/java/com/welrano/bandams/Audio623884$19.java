package com.welrano.bandams;

import android.widget.Toast;

final class Audio623884$19 implements Runnable {
    final Audio623884 this$0;

    Audio623884$19(Audio623884 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast appears.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
