package com.obrevik.kumpulanlagufilmindia;

/**
 * Listener that shows the track info of an item once its metadata arrives.
 */
final class StreamInfoCallback implements ShoutcastInfoTask.DownloadListener {
	
	StreamInfoCallback(Audio614788 activity, AudioItem playlistItem)	{
    	_this = activity;
    	item = playlistItem;
    }


    @Override
    public final void onSuccess(TrackMetadata metadata)
    {
    	_this.showTrackInfo(item, metadata);
    }


    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 keep the returned html. Other error codes are ignored.
        if ((code == -3) || (code == -1))
        	_this.lastBad7Html = html;
    }
    
    final Audio614788 _this;
    final AudioItem item;
    
}
