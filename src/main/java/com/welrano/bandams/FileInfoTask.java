/*
 * Reads a track's details on the background thread from a local path or an http(s) URL and hands
 * the result to the listener in onPostExecute; the listener gets null when the retriever throws a
 * RuntimeException.
 */
package com.welrano.bandams;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its path or URL.
 */
public class FileInfoTask extends BaseInfoTask<String, TrackDetails> {
    private final TrackDetailsListener listener;

    public FileInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses go through the overload that takes request headers, here an empty map;
            // any other string is handed over as a local file path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0]);
            return readDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure, after readDetails has finished with the
                // retriever.
                retriever.release();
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
