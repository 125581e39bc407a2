package com.obrevik.kumpulanlagufilmindia;

/**
 * Shows the track info dialog with only the item's title and description, and every other field
 * blank.
 */
final class Audio614791$18 implements Runnable {
    final Audio614791 outer;
    final AudioItem item;

    Audio614791$18(Audio614791 arg1, AudioItem arg2) {
        super();
        this.outer = arg1;
        this.item = arg2;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Reset first, so that no value from the previously shown track survives.
        Audio614791.resetTrackInfo(this.outer);
        Audio614791.prepareTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio614791.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
