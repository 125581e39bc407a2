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
        // This shows the same dialog as a loaded result, but prepareTrackInfoDialog runs here
        // before the fields are set.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.notifyTrackInfoChanged();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
