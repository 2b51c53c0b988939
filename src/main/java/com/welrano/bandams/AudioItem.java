package com.welrano.bandams;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name under the playlist folder, a file or a URL,
 * and is the key for playing and caching the track.
 */
public class AudioItem implements Parcelable {
    // Where the track comes from: a file (an asset, a local file or a remote file) or a live stream
    public enum Source {
        FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Source source = Source.FILE;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    // An item that stands for no track
    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    // Null-safe: two nulls are the same, a null and an item are not
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem item) {
        return item != null && equal(uri, item.uri) && equal(title, item.title) && source == item.source;
    }

    // An asset has no URI scheme, so it is looked up under the playlist folder
    public boolean isAsset() {
        return uri != null && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    // Only remote files can be downloaded to the cache; a live stream never ends
    public boolean isDownloadable() {
        return isRemote() && !source.isLive();
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(null, null, null, Source.FILE);
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
