package com.welrano.bandams;

final class Audio623881$17 implements TrackDetailsListener {

	final Audio623881 this$0;

	final AudioItem val$a;

	Audio623881$17(Audio623881 bandamsShows, AudioItem audioItem) {
		this$0 = bandamsShows;
		val$a = audioItem;

	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);

		this$0.clearTrackInfo();


		String artist, album, shoutcast;

		this$0.trackTitle = val$a.title;

		// With null details, artist, album and year become empty strings. Shoutcast is always
		// empty here.
		if (details != null) {
			artist = details.artist;
			album = details.album;
			this$0.trackYear = details.year;
		}
		else {
			artist = "";
			album = "";
			this$0.trackYear = "";
		}
		shoutcast = "";

		this$0.trackArtist = artist;
		this$0.trackAlbum  = album;
		this$0.trackShoutcast = shoutcast;
		this$0.trackDescription = val$a.description;

		// Runs after all fields are assigned so the views read the new values.
		this$0.refreshTrackInfoViews();

		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfo();
		this$0.showDialog(2);
	}
}
