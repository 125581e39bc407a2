/*
 * Fills an activity's track-info fields when the track info for one playlist item arrives, then
 * shows the track-info dialog. Title and description come from the item. Artist, album and year
 * come from the TrackInfo, or are blank when it is null, and the shoutcast field is always blank.
 */
package com.obrevik.kumpulanlagufilmindia;

final class FileInfoCallback implements TrackInfoListener {
	FileInfoCallback(Audio614788 activity, AudioItem playlistItem)	{
    	_this = activity;
    	item = playlistItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
  		// The progress dialog is removed before the track info dialog is shown.
  		_this.removeDialog(Audio614788.DIALOG_TRACK_INFO_PROGRESS);
  		_this.clearTrackInfo();
  		_this.trackInfoTitle       = item.title;
  		if (trackInfo != null) {
  	    	_this.trackInfoArtist      = trackInfo.artist;
  	    	_this.trackInfoAlbum       = trackInfo.album;
  	    	_this.trackInfoYear        = trackInfo.year;
  		}
  		else {
	    	_this.trackInfoArtist      = 
	    	_this.trackInfoAlbum       = 
	    	_this.trackInfoYear        = "";
  		}
  		_this.trackInfoShoutcast   = "";
  		_this.trackInfoDescription = item.description;
  		_this.resetTrackInfoScroll();
  		_this.showingTrackInfo = true;
  		_this.removeTrackInfoDialog();
  		_this.showDialog(Audio614788.DIALOG_TRACK_INFO);
    }
    
    final Audio614788 _this;
    final AudioItem item;
}
