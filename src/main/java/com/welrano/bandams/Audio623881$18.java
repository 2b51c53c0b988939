package com.welrano.bandams;

final class Audio623881$18 implements Runnable {

	final Audio623881 this$0;

	final AudioItem val$a;

	Audio623881$18(Audio623881 bandamsShows, AudioItem audioItem) {
		this$0 = bandamsShows;
		val$a = audioItem;

	}

	@Override
	public final void run() {
		this$0.removeDialog(3);

		this$0.clearTrackInfo();
		// Unlike the details path, prepareTrackInfo runs before the fields are set. Only title and
		// description have values.
		this$0.prepareTrackInfo();

		this$0.trackTitle = val$a.title;


		this$0.trackArtist = "";
		this$0.trackAlbum  = "";
		this$0.trackYear   = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;

		this$0.refreshTrackInfoViews();

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}


}
