/*
 * Reads the tags of the first given asset on a background thread with MediaMetadataRetriever and
 * passes the resulting TrackDetails, or null on failure, to the listener supplied at construction
 * once the task completes.
 */
package com.welrano.bandams;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset.
 */
public class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor, TrackDetails> {
    private final TrackDetailsListener listener;

    public AssetInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only assets[0] is read, and only its byte range: from the descriptor's start offset
            // for its length.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readDetails(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException while setting the source or reading tags becomes a null result,
            // which the listener still receives.
            return null;
        } finally {
            // Runs on success and failure alike; release comes before close, and an IOException
            // from close is only printed.
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetails(details);
    }
}
