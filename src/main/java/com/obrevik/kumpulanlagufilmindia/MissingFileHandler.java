/*
 * Replaces the progress dialog with the track-info dialog for an item, showing only its title and
 * description. Earlier info is cleared first, and the artist, album, year and shoutcast fields are
 * left blank.
 */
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
		_this.removeDialog(Audio614788.DIALOG_TRACK_INFO_PROGRESS);
		_this.clearTrackInfo();
		// Unlike FileInfoCallback, the dialog is removed before the scroll offset is reset.
		_this.removeTrackInfoDialog();
		_this.trackInfoTitle       = item.title;
    	_this.trackInfoArtist      = 
    	_this.trackInfoAlbum       = 
    	_this.trackInfoYear        = 
    	_this.trackInfoShoutcast   = "";
    	_this.trackInfoDescription = item.description;
		_this.resetTrackInfoScroll();
	    _this.showingTrackInfo = true;
	    _this.showDialog(Audio614788.DIALOG_TRACK_INFO);
    }
    
    final Audio614788 _this;
    final AudioItem item;
}
