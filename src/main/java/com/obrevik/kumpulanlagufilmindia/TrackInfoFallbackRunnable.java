package com.obrevik.kumpulanlagufilmindia;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    private final Audio614789 audio;

    private final AudioItem item;

    TrackInfoFallbackRunnable(Audio614789 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows the same dialog as a loaded result, but clearGettingTrackInfo runs here
        // before the fields are set.
        audio.removeDialog(Audio614789.GETTING_TRACK_INFO_DIALOG);
        audio.resetTrackInfoState();
        audio.clearGettingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio614789.TRACK_INFO_DIALOG);
    }

}
