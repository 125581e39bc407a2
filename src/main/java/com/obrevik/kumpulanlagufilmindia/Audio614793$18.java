package com.obrevik.kumpulanlagufilmindia;

final class Audio614793$18 implements Runnable
{

    final Audio614793 activity;
    final AudioItem item;

    Audio614793$18(Audio614793 activity1, AudioItem audioitem)
    {        
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio614793.clearTrackInfo(activity);
        // Same fields as the null-info path in Audio614793$17, but here the dialog is updated
        // before they are filled in.
        Audio614793.updateTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio614793.saveTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
