package com.obrevik.kumpulanlagufilmindia;

final class Audio614793$16 implements DownloadHelper.DownloadListener
{

    final Audio614793 activity;
    final AudioItem item;

    Audio614793$16(Audio614793 activity1, AudioItem audioitem)
    {        
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onSuccess(TrackMetadata trackmetadata)
    {
        Audio614793.showTrackInfo(activity, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped
        // without any action.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
