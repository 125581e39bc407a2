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
    public final void onError(String url, int code)
    {
        // Only HTTP_ERROR and NOT_A_STATUS_PAGE record the url. Other error codes are ignored.
        if ((code == ShoutcastInfoTask.HTTP_ERROR) || (code == ShoutcastInfoTask.NOT_A_STATUS_PAGE))
        	_this.lastBad7Html = url;
    }
    
    final Audio614788 _this;
    final AudioItem item;
    
}
