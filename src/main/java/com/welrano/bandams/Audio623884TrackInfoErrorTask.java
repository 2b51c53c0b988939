/*
 * Error path for Audio623884: shows a long unable_to_get_track_info toast; no trackInfo field is
 * touched and DIALOG_TRACK_INFO is not opened.
 */
package com.welrano.bandams;

import android.widget.Toast;

final class Audio623884TrackInfoErrorTask implements Runnable {
    final Audio623884 activity;

    Audio623884TrackInfoErrorTask(Audio623884 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed before the failure toast appears.
        activity.removeDialog(Audio623884.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
