package com.welrano.bandams;

final class Audio623881TrackLoadListener implements StreamInfoTask.TrackLoadListener  {

	final Audio623881 activity;

	final AudioItem item;

	Audio623881TrackLoadListener(Audio623881 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;

	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onLoadError(String url, int responseCode) {
		// Only codes -3 and -1 keep the url in lastBadHtml; other errors are ignored.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = url;
		}
	}
}
