/*
 * Takes the tag lookup result for one item, fills the activity's track fields from the item and
 * the tags, and opens dialog 2 after removing dialog 3.
 */
package com.welrano.bandams;

final class Audio623881MetadataCallback implements TrackDetailsListener {

	final Audio623881 activity;

	final AudioItem item;

	Audio623881MetadataCallback(Audio623881 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		activity.removeDialog(3);

		activity.clearTrackInfo();

		// The title and the description always come from the item, whatever the tags hold.
		activity.trackTitle = item.title;

		if (details != null) {
			activity.trackArtist = details.artist;
			activity.trackAlbum = details.album;
			activity.trackYear = details.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
