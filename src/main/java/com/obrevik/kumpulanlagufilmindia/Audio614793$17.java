package com.obrevik.kumpulanlagufilmindia;

final class Audio614793$17 implements TrackInfoListener
{

    final Audio614793 activity;
    final AudioItem item;

    Audio614793$17(Audio614793 activity1, AudioItem audioitem)
    {        
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio614793.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // Title and description always come from the item. Artist, album and year fall back to
        // empty strings when no track info arrives.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Saved before the dialog is shown.
        Audio614793.saveTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio614793.updateTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
