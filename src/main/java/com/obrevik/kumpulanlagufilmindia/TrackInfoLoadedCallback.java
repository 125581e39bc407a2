package com.obrevik.kumpulanlagufilmindia;

/**
 * Shows the track info dialog once the track info has loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoListener {

    private final Audio614789 audio;

    private final AudioItem item;

    TrackInfoLoadedCallback(Audio614789 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The progress dialog is removed before the track info dialog is shown.
        audio.removeDialog(Audio614789.GETTING_TRACK_INFO_DIALOG);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        // The fields are set before showDialog, so the dialog is built from them.
        audio.showingTrackInfo = true;
        audio.clearGettingTrackInfo();
        audio.showDialog(Audio614789.TRACK_INFO_DIALOG);
    }
}
