package com.obrevik.kumpulanlagufilmindia;

/**
 * A file's artist, album and year tags, as the track info dialog shows them ("" when missing).
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
