package com.welrano.bandams;

/**
 * The tags of an audio file. Each may be null.
 */
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;
}
