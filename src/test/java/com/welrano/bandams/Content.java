package com.welrano.bandams;

import java.io.File;
import java.net.BindException;

// Starts the content stand-in once, on the port that the track arrays name
class Content {
    private static ContentServer server;

    static synchronized void start() throws Exception {
        if (server == null) {
            try {
                server = new ContentServer(8080, new File("stubs/content"));
            } catch (BindException alreadyServing) {
                // a content server started for a run is already there
            }
        }
    }
}
