/*
 * Closes dialog 3 on the owning screen and shows a long toast saying the track info could not be
 * obtained.
 */
package com.welrano.bandams;

import android.widget.Toast;

final class Audio623549TrackInfoErrorTask implements Runnable {
  final Audio623549 outer;

  Audio623549TrackInfoErrorTask(Audio623549 outer) {
    this.outer = outer;
  }
  
  @Override public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
