/*
 * Holds one track's source and texts, and converts it to and from JSON and a Parcel. Both forms
 * store the source by its enum name. Track identity (isSameTrack, areSame) rests only on the
 * source and the uri, so two items whose texts differ still count as the same track.
 */
package com.obrevik.kumpulanlagufilmindia;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a Playlist: where it comes from (an asset, a file, a web file, a live stream or a
 * playlist that expands into tracks) and the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the track_types arrays, by their lower-case names.
     */
    public enum Source {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing types are treated as web files.
         */
        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            // Matching ignores case, so "Url" or "url" gives URL; "video", an empty string or null
            // also falls to URL.
            return URL;
        }
    }

    /**
     * empty() returns this single shared instance every time, not a new item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.URL);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only web files can be downloaded into the cache.
     */
    boolean isDownloadable() {
        // A STREAM with an http uri is a web link but is not downloadable.
        return source == Source.URL && isWebLink();
    }

    boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even the same object; areSame catches that
        // identical-reference case first.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true through a == b, while areSame(null, item) is false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year).put("type", source.name());
    }

    /**
     * optString gives "" for a missing key, so every text field comes out non-null, and a missing
     * type becomes URL through fromType.
     */
    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), Source.fromType(json.optString("type")));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read back in the exact order writeToParcel wrote them; source is passed
            // as null here and set last because it comes last in the parcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not in Source, unlike the fallback in fromType.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
