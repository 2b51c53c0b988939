package com.welrano.bandams;

final class Audio623881$16 implements StreamInfoTask.TrackLoadListener  {

	final Audio623881 this$0;

	final AudioItem val$a;

	Audio623881$16(Audio623881 bandamsShows, AudioItem audioItem) {
		this$0 = bandamsShows;
		val$a = audioItem;

	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		this$0.showTrackInfo(val$a, shoutcastInfo);
	}

	@Override
	public final void onLoadError(String html, int responseCode) {
		// Only codes -3 and -1 keep the html in lastBadHtml; other errors are ignored.
		if (responseCode == -3 || responseCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
