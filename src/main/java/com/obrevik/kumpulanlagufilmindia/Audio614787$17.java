package com.obrevik.kumpulanlagufilmindia;

final class Audio614787$17 implements TrackInfoListener {
    final Audio614787 this$0;
    final AudioItem val$item;

    Audio614787$17(Audio614787 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio614787.access$4500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info still opens dialog 2; artist, album and year are blanked so values from an
        // earlier track are not shown.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whether or not info was received.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio614787.access$4300(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio614787.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
