package com.obrevik.kumpulanlagufilmindia;

/**
 * What the track info dialog shows beyond a track's playlist texts: a live stream's SHOUTcast
 * status, or a file's title tag (then the server numbers stay 0).
 */
final class TrackMetadata {

    // The screens compare against this instance by reference to mean "no metadata"
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    int serverStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    private final String songTitle;
    /**
     * A file's artist, album and year tags; null for a stream or an unreadable file.
     */
    final TrackInfo tags;

    TrackMetadata(String songTitle) {
        this(songTitle, null);
    }

    TrackMetadata(String songTitle, TrackInfo tags) {
        // A file without a title tag gets an empty title
        this.songTitle = songTitle != null ? songTitle : "";
        this.tags = tags;
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
