package com.welrano.bandams;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's info. A cancelled task reports nothing.
 */
public abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    // Reads the tags that a retriever was set up for; null when it has none
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (details.year == null)
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        boolean none = details.title == null && details.artist == null && details.album == null && details.year == null;
        return none ? null : details;
    }
}
