package com.welrano.bandams;

/**
 * Receives the tags read by an AssetInfoTask or a FileInfoTask, on the main thread. Null means
 * that none could be read.
 */
public interface TrackDetailsListener {
    void onTrackDetails(TrackDetails details);
}
