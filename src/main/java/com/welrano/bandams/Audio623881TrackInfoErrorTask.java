/*
 * The Runnable returned by Audio623881.newErrorTask; when run, it shows the
 * unable_to_get_track_info message as a long toast on that screen.
 */
package com.welrano.bandams;

import android.widget.Toast;

final class Audio623881TrackInfoErrorTask implements Runnable {

	final Audio623881 activity;

	Audio623881TrackInfoErrorTask(Audio623881 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		// Removes dialog 3 and leaves the track fields unchanged.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();


	}
}
