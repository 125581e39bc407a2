package com.obrevik.kumpulanlagufilmindia;

final class MissingFileHandler implements Runnable
{
	MissingFileHandler(Audio614788 activity, AudioItem playlistItem)	{
    	_this = activity;
    	item = playlistItem;
	}


    @Override
    public final void run()
    {
		// This is a fallback that shows only the item's own title and description. Every other
		// field is blank.
		_this.removeDialog(3);
		_this.clearTrackInfo();
		// Unlike FileInfoCallback, the panel is shown before the views are bound.
		_this.showTrackInfoPanel();
		_this.trackInfoTitle       = item.title;
    	_this.trackInfoArtist      = 
    	_this.trackInfoAlbum       = 
    	_this.trackInfoYear        = 
    	_this.trackInfoShoutcast   = "";
    	_this.trackInfoDescription = item.description;
		_this.bindTrackInfoViews();
	    _this.showingTrackInfo = true;
	    _this.showDialog(2);
    }
    
    final Audio614788 _this;
    final AudioItem item;
}
