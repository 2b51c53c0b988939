package com.welrano.bandams;

/**
 * The statistics of a SHOUTcast v1 stream, as its /7.html page gives them.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    // 1 while a source feeds the stream
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    // kbit/s
    public int bitrate;
    String songTitle = "";

    // Stands for no statistics; callers compare with it by reference
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    // Never null
    public String getSongTitle() {
        return songTitle;
    }
}
