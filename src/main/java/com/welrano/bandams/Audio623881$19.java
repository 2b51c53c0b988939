package com.welrano.bandams;

import android.widget.Toast;

final class Audio623881$19 implements Runnable {

	final Audio623881 this$0;

	Audio623881$19(Audio623881 bandamsShows) {
		this$0 = bandamsShows;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		// Removes dialog 3 and leaves the track fields unchanged.
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();


	}
}
