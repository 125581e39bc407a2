package com.obrevik.kumpulanlagufilmindia;

/**
 * Fills the track info dialog with the received track info, or with blanks if there is none.
 */
final class Audio614791$17 implements TrackInfoCallback {
    final Audio614791 outer;
    final AudioItem item;

    Audio614791$17(Audio614791 arg1, AudioItem arg2) {
        super();
        this.outer = arg1;
        this.item = arg2;
    }

    @Override
    public final void onTrackInfo(TrackInfo curTrackInfo) {
        this.outer.removeDialog(3);
        // Reset first, so that no value from the previously shown track survives in fields not set
        // below.
        Audio614791.resetTrackInfo(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if(curTrackInfo != null) {
           this.outer.trackInfoArtist = curTrackInfo.artist;
           this.outer.trackInfoAlbum = curTrackInfo.album;
           this.outer.trackInfoYear = curTrackInfo.year;
        }
        else {
           this.outer.trackInfoArtist = "";
           this.outer.trackInfoAlbum = "";
           this.outer.trackInfoYear = "";
        }

        // Always blank on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio614791.updateTrackInfoViews(this.outer);
        // The flag is set before the dialog is shown.
        this.outer.showingTrackInfo = true;
        Audio614791.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
