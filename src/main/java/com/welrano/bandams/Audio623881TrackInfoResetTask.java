/*
 * Shows an item's track info without tags: the title and description come from the item, and
 * artist, album, year and shoutcast stay blank.
 */
package com.welrano.bandams;

final class Audio623881TrackInfoResetTask implements Runnable {

	final Audio623881 activity;

	final AudioItem item;

	Audio623881TrackInfoResetTask(Audio623881 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.clearTrackInfo();
		// Here prepareTrackInfo runs before the fields are filled, not after as in the metadata
		// callback.
		activity.prepareTrackInfo();

		activity.trackTitle = item.title;


		activity.trackArtist = "";
		activity.trackAlbum  = "";
		activity.trackYear   = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}


}
