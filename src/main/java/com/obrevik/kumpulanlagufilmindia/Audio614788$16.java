package com.obrevik.kumpulanlagufilmindia;

/**
 * Listener that shows the track info of an item once its metadata arrives.
 */
final class Audio614788$16 implements DownloadHelper.DownloadListener {
	
	Audio614788$16(Audio614788 activity, AudioItem playlistItem)	{
    	_this = activity;
    	item = playlistItem;
    }


    @Override
    public final void onMetadataReady(TrackMetadata metadata)
    {
    	_this.showTrackInfo(item, metadata);
    }


    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html. Other error codes are ignored.
        if ((code == -3) || (code == -1))
        	_this.lastBadHtml = html;
    }
    
    final Audio614788 _this;
    final AudioItem item;
    
}
